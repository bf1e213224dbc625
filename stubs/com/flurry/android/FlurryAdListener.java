package com.flurry.android;

/**
 * Stand-in for Flurry's ad listener (an ad service that can't be had here).
 */
public interface FlurryAdListener {

	boolean shouldDisplayAd(String adSpace, FlurryAdType type);

	void onAdClosed(String adSpace);

	void onAdOpened(String adSpace);

	void onApplicationExit(String adSpace);

	void onRenderFailed(String adSpace);

	void onRendered(String adSpace);

	void spaceDidReceiveAd(String adSpace);

	void spaceDidFailToReceiveAd(String adSpace);

	void onAdClicked(String adSpace);

	void onVideoCompleted(String adSpace);
}
