package com.sec.android.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for Samsung AdHub's interstitial (an ad service that can't be had here). startAd shows
 * it as a full-screen dialog for the inventory ID given (or fails without one); a tap or the back
 * key closes it. Each step is answered through the listener.
 */
public class AdHubInterstitial {

	private final Context m_context;
	private final String m_inventoryId;
	private AdInterstitialListener m_listener = null;

	public AdHubInterstitial(Context context, String inventoryId) {
		m_context = context;
		m_inventoryId = inventoryId;
	}

	public void setListener(AdInterstitialListener listener) {
		m_listener = listener;
	}

	public void startAd() {
		if (m_inventoryId == null || m_inventoryId.length() == 0) {
			if (m_listener != null) {
				m_listener.onAdInterstitialFailed(this, new Exception("No inventory ID"));
			}
			return;
		}
		// No ad is fetched; a blank dialog is shown at once.
		final Dialog dialog = new Dialog(m_context, android.R.style.Theme_NoTitleBar_Fullscreen);
		View content = new View(m_context);
		content.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(content);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (m_listener != null) {
					m_listener.onAdInterstitialClosed(AdHubInterstitial.this);
				}
			}
		});
		dialog.show();
		if (m_listener != null) {
			m_listener.onAdInterstitialReceived(this);
		}
	}
}
