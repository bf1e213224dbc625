package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Play licensing client. The licence service can't be had here, so every
 * check is answered on the main thread, as the service would answer, with a refusal.
 */
public class LicenseChecker {
	public static final int NOT_LICENSED = 0x0231;
	public static final int RETRY = 0x0123;

	private final String packageName;

	/**
	 * The public key is ignored here; the real client decodes it.
	 */
	public LicenseChecker(Context context, String publicKey) {
		packageName = context.getPackageName();
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				android.util.Log.i("LicenseChecker", "no licence for " + packageName);
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	public void onDestroy() {
	}
}
