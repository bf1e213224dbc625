/*
 * Callbacks an app implements to learn when the placement list loads and when an interstitial is
 * displayed, dismissed, fails with an error string, or is dismissed with rewards.
 */
package com.zenlelor.ads;

import com.playhaven.android.data.Reward;

import java.util.ArrayList;
import java.util.Map;

public interface NMALibDelegate {
	public void onConfigurationListLoaded(Map<String, Placement> placementList,Placement initialPlacement);
	public void onInterstitialDisplay(String placementName);
	public void onInterstitialDismiss(String placementName);
	public void onInterstitialFailed(String placementName, String errorString);
	public void onInterstitialDismissedWithReward(String placementName, ArrayList<Reward> rewardsList);
}
