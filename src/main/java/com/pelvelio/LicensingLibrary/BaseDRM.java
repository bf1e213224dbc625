/*
 * Base DRM strategy holding the DRMLicensing activity and forwarding results to it; onCreate must
 * set licAct before any send method is called.
 */
package com.pelvelio.LicensingLibrary;

import android.util.Log;

import com.zenlelor.drm.DRMModule;

public class BaseDRM {

	DRMLicensing licAct = null;

	public void onCreate(DRMLicensing lic) {
		licAct = lic;
	}

	public void sendAllow(int res) {
		// 0 or 1 allow the app, -1 refuses it, and any other value does nothing.
		if (res == 0 || res == 1) {
			licAct.allowApp();
		} else if (res == -1) {
			licAct.dontAllowApp();
		}
	}

	public void sendDontAllow() {
		licAct.dontAllowApp();
	}

	public void sendError(String res) {
		licAct.error(res);
	}

	public void sendNoConnection() {
		licAct.noConnection();
	}

	public void displayResult(String res) {
	}

	public void handleNoLicense() {
	}

	public void forceExit() {
	}

	public static void DPRINT(String msg) {
		if (DRMModule.Settings.debugging)
			Log.d("DEBUG", msg);
	}

}
