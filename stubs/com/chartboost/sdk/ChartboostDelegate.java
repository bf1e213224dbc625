package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Stand-in for the Chartboost SDK's delegate (an ad network that can't be had here). Every method
 * has a body, as ChartBoostManager and the game's own delegate each implement only some of them;
 * the should- questions answer yes unless overridden.
 */
public interface ChartboostDelegate {

	default boolean shouldRequestInterstitial(String location) {
		return true;
	}

	default boolean shouldDisplayInterstitial(String location) {
		return true;
	}

	default boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}

	default void didCacheInterstitial(String location) {
	}

	default void didShowInterstitial(String location) {
	}

	default void didDisplayInterstitial(String location) {
	}

	default void didClickInterstitial(String location) {
	}

	default void didCloseInterstitial(String location) {
	}

	default void didDismissInterstitial(String location) {
	}

	default void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	}

	default void didFailToRecordClick(String location, CBError.CBClickError error) {
	}

	default boolean shouldDisplayLoadingViewForMoreApps() {
		return true;
	}

	default boolean shouldRequestMoreApps() {
		return true;
	}

	default boolean shouldDisplayMoreApps() {
		return true;
	}

	default void didCacheMoreApps() {
	}

	default void didShowMoreApps() {
	}

	default void didClickMoreApps() {
	}

	default void didCloseMoreApps() {
	}

	default void didDismissMoreApps() {
	}

	default void didFailToLoadMoreApps(CBError.CBImpressionError error) {
	}
}
