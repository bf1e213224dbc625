package com.tmobile.licensing;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for T-Mobile's licence service. It can't be had here, so every request is answered on
 * the main thread with NOT_LICENSED.
 */
public class LicenseClient {
	public static final int LICENSED = 0;
	public static final int NOT_LICENSED = 1;

	public interface Listener {
		void onLicenseResult(int result);
	}

	public void requestLicense(String packageName, final Listener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onLicenseResult(NOT_LICENSED);
			}
		});
	}
}
