package com.zenlelor.ads;

import com.playhaven.android.data.Reward;

import java.util.ArrayList;
import java.util.Map;

/**
 * Callbacks for the app's ad events; the placement name may be null for local interstitials.
 */
public interface NMALibDelegate {
	public void onConfigurationListLoaded(Map<String, Placement> placementList,Placement InitialPlacement);
	public void onInterstitialDisplay(String PlacementName);
	public void onInterstitialDismiss(String PlacementName);
	public void onInterstitialFailed(String PlacementName, String ErrorString);
	public void onInterstitialDismissedWithReward(String PlacementName, ArrayList<Reward> RewardsList);
}
