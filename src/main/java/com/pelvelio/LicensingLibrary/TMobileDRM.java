/*
 * Runs the T-Mobile licence check for the licensing activity. onCreate shows the validating screen
 * and asks LicenseClient about this package; the listener then reports sendAllow(0) for LICENSED
 * and sendAllow(-1) for any other result. A refusal is shown as the license_error text on the same
 * screen.
 */
package com.pelvelio.LicensingLibrary;

import android.view.View;
import android.widget.TextView;

import com.tmobile.licensing.LicenseClient;
import com.zenlelor.drm.R;

/**
 * T-Mobile licensing: asks the T-Mobile licence service whether this package is licensed.
 */
public class TMobileDRM extends BaseDRM {

	@Override
	public void onCreate(DRMLicensing lic) {
		super.onCreate(lic);
		DRMLicensing.DRM_STR = "DRM_TMOBILE";
		lic.setContentView(R.layout.drmmenu);
		lic.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		((TextView) lic.findViewById(R.id.drm_menu_text)).setText(R.string.drm_validating);

		new LicenseClient().requestLicense(lic.getPackageName(), new LicenseClient.Listener() {
			public void onLicenseResult(int result) {
				DPRINT("T-Mobile licence: " + result);
				DRMLicensing.AIA();
				if (result == LicenseClient.LICENSED) {
					DRMLicensing.NA(1);
					sendAllow(0);
				} else {
					sendAllow(-1);
				}
			}
		});
	}

	@Override
	public void displayResult(String res) {
		licAct.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
		((TextView) licAct.findViewById(R.id.drm_menu_text)).setText(res);
	}

	@Override
	public void handleNoLicense() {
		// Goes through displayResult, so the progress bar is hidden as well.
		displayResult(licAct.getString(R.string.license_error));
	}
}
