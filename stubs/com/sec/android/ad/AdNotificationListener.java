package com.sec.android.ad;

/**
 * Stand-in for Samsung AdHub's banner listener (an ad service that can't be had here).
 */
public interface AdNotificationListener {

	void onAdFailed(AdHubView adView, Exception exception);

	void onAdReceived(AdHubView adView);
}
