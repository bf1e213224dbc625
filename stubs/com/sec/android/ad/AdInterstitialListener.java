package com.sec.android.ad;

/**
 * Stand-in for Samsung AdHub's interstitial listener (an ad service that can't be had here).
 */
public interface AdInterstitialListener {

	void onAdInterstitialFailed(AdHubInterstitial interstitial, Exception exception);

	void onAdInterstitialClosed(AdHubInterstitial interstitial);

	void onAdInterstitialReceived(AdHubInterstitial interstitial);
}
