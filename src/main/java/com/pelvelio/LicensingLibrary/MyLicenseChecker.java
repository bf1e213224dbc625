/*
 * Runs a Google Play licence check for the licensing activity and turns the answer into the base
 * class's reports. It sends sendAllow(0) when allowed, sendNoConnection on RETRY, sendAllow(-1) on
 * any other refusal and sendError on an application error. onCreate shows the validating screen,
 * sets the DRM tag and starts the check; displayResult and handleNoLicense later redraw the same
 * activity through licAct.
 */
package com.pelvelio.LicensingLibrary;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.zenlelor.drm.DRMModule;
import com.zenlelor.drm.R;

/**
 * Google Play licensing: asks the licence service and reports its answer to DRMLicensing.
 */
public class MyLicenseChecker extends BaseDRM {

	private LicenseChecker mChecker;

	@Override
	public void onCreate(DRMLicensing lic) {
		super.onCreate(lic);
		// Set before the check starts, so the error text built in applicationError begins with
		// this tag.
		DRMLicensing.DRM_STR = "DRM_GOOGLE";
		lic.setContentView(R.layout.drmmenu);
		lic.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		((TextView) lic.findViewById(R.id.drm_menu_text)).setText(R.string.drm_validating);

		// The public key is read from the DRM module settings, and the checker is kept so
		// forceExit can release it.
		mChecker = new LicenseChecker(lic, DRMModule.settings().get(DRMModule.Settings.ID.GOOGLE_PUBLIC_KEY));
		mChecker.checkAccess(new LicenseCheckerCallback() {
			public void allow(int reason) {
				DRMLicensing.AIA();
				DRMLicensing.NA(1);
				sendAllow(0);
			}

			public void dontAllow(int reason) {
				DPRINT("Google licence refused: " + reason);
				DRMLicensing.AIA();
				// RETRY is reported as a missing connection rather than a refusal; every other
				// reason gives -1.
				if (reason == LicenseChecker.RETRY) {
					sendNoConnection();
				} else {
					sendAllow(-1);
				}
			}

			// Unlike the other two paths, this one does not call AIA; the message joins DRM_STR,
			// DRM_E and the code in that order.
			public void applicationError(int errorCode) {
				sendError(DRMLicensing.DRM_STR + DRMLicensing.DRM_E + errorCode);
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
		Log.i(getClass().getSimpleName(), "not licensed");
		licAct.setContentView(R.layout.buyscreen);
		// Opens the buy URL from the module settings as a view intent, then finishes the licensing
		// activity.
		licAct.findViewById(R.id.Button02).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = DRMModule.settings().get(DRMModule.Settings.ID.GOOGLE_BUY_URL);
				licAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				licAct.finish();
			}
		});
		licAct.findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				licAct.finish();
			}
		});
	}

	@Override
	public void forceExit() {
		mChecker.onDestroy();
	}
}
