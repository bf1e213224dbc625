package com.verizon.vcast.apps;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Verizon's V CAST licence service. It can't be had here: without the V CAST Apps
 * package the check answers VCAST_NOT_INSTALLED, and otherwise LICENSE_NOT_FOUND.
 */
public class LicenseAuthenticator {
	public static final int LICENSE_OK = 0;
	public static final int LICENSE_NOT_FOUND = 1;
	public static final int VCAST_NOT_INSTALLED = 2;
	public static final String VCAST_PACKAGE = "com.verizon.vcast.apps";

	private final Context context;

	public LicenseAuthenticator(Context context) {
		this.context = context;
	}

	public int checkLicense(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(VCAST_PACKAGE, 0);
			return LICENSE_NOT_FOUND;
		} catch (PackageManager.NameNotFoundException e) {
			return VCAST_NOT_INSTALLED;
		}
	}
}
