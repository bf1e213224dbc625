/*
 * Runs the V CAST licence check synchronously inside onCreate and reports sendAllow(0) for
 * LICENSE_OK and sendAllow(-1) otherwise. The reason for a refusal is kept in message, so that
 * handleNoLicense can show it on the vcastdrm screen next to an exit button.
 */
package com.pelvelio.LicensingLibrary;

import android.view.View;
import android.widget.TextView;

import com.verizon.vcast.apps.LicenseAuthenticator;
import com.zenlelor.drm.R;

/**
 * Verizon V CAST licensing: asks the V CAST licence service for this package's licence.
 */
public class VZWLicense extends BaseDRM {

	/**
	 * Starts as licence-not-found; only a VCAST_NOT_INSTALLED result changes it.
	 */
	private int message = R.string.license_not_found;

	@Override
	public void onCreate(DRMLicensing lic) {
		super.onCreate(lic);
		DRMLicensing.DRM_STR = "DRM_VCAST";
		lic.setContentView(R.layout.drmmenu);
		((TextView) lic.findViewById(R.id.drm_menu_text)).setText(R.string.drm_validating);

		// checkLicense returns its result directly, so no callback is used and no progress bar is
		// shown.
		int result = new LicenseAuthenticator(lic).checkLicense(lic.getPackageName());
		DPRINT("V CAST licence: " + result);
		DRMLicensing.AIA();
		if (result == LicenseAuthenticator.LICENSE_OK) {
			DRMLicensing.NA(1);
			sendAllow(0);
		} else {
			if (result == LicenseAuthenticator.VCAST_NOT_INSTALLED) {
				message = R.string.vcast_not_installed;
			}
			sendAllow(-1);
		}
	}

	@Override
	public void displayResult(String res) {
		((TextView) licAct.findViewById(R.id.drm_menu_text)).setText(res);
	}

	@Override
	public void handleNoLicense() {
		licAct.setContentView(R.layout.vcastdrm);
		((TextView) licAct.findViewById(R.id.retry_text)).setText(message);
		licAct.findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				licAct.finish();
			}
		});
	}
}
