package com.sec.android.ad;

import android.content.Context;
import android.view.View;

import com.sec.android.ad.info.AdSize;

/**
 * Stand-in for Samsung AdHub's banner view (an ad service that can't be had here). It takes the
 * inventory ID and size from init; startAd shows a banner of that size and tells the listener it
 * was received (or failed, with no inventory ID), stopAd hides it.
 */
public class AdHubView extends View {

	private String m_inventoryId = null;
	private AdSize m_adSize = null;
	private AdNotificationListener m_listener = null;

	public AdHubView(Context context) {
		super(context);
	}

	public void init(Context context, String inventoryId, AdSize adSize) {
		m_inventoryId = inventoryId;
		m_adSize = adSize;
	}

	public void setListener(AdNotificationListener listener) {
		m_listener = listener;
	}

	public void startAd() {
		if (m_inventoryId == null || m_inventoryId.length() == 0) {
			if (m_listener != null) {
				m_listener.onAdFailed(this, new Exception("No inventory ID"));
			}
			return;
		}
		// Nothing is fetched; the banner stays blank.
		setVisibility(View.VISIBLE);
		if (m_listener != null) {
			m_listener.onAdReceived(this);
		}
	}

	public void stopAd() {
		setVisibility(View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			float density = getResources().getDisplayMetrics().density;
			setMeasuredDimension((int) (m_adSize.getWidth() * density), (int) (m_adSize.getHeight() * density));
		}
	}
}
