/*
 * Bridges the Flurry SDK to NMALib's ad callbacks as a lazily created singleton. init starts a
 * Flurry session with the "appID" setting and registers this object as the Flurry ad listener, so
 * the callbacks below receive Flurry's events. launchInterstitial shows an ad at once when Flurry
 * reports one ready. Otherwise it fetches one and records the activity and layout for that space
 * in m_adDetailsForSpaces, so spaceDidReceiveAd can show the ad in the same place later. Both
 * fetch callbacks drop the space's entry, and the methods that touch the map are synchronized on
 * the instance.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryAdManager extends ManagerBase implements FlurryAdListener {

	private static final String DEBUG_TAG = "FlurryAdManager";
	
	private String m_FlurryAppID = null;

	private enum AdType {
		AD_INTERSTITIAL,
		AD_BANNER
	}
	
	/**
	 * Activity, layout and kind captured when a fetch starts, so the ad can be shown in the same
	 * place once it arrives.
	 */
	private class AdLayoutDetails {
		public Context m_NeededContext;
		public ViewGroup m_Layout;
		public AdType m_AdType;
		
		public AdLayoutDetails(Context context, ViewGroup layout, AdType adType) {
			this.m_NeededContext = context;
			this.m_Layout = layout;
			this.m_AdType = adType;
		}
	}
	
	// storing the contexts, layouts requested for ad spaces
	private Map<String, AdLayoutDetails> m_adDetailsForSpaces = null;
	
	private static FlurryAdManager instance = null;

	/**
	 * Private so getInstance is the only way to get an instance; fields are set only when no
	 * instance exists yet.
	 */
	private FlurryAdManager() {
		if (instance == null) {
			m_bInitialised = false;
			m_bCachingEnabled = false;
			instance = this;
			m_adDetailsForSpaces = new HashMap<String, AdLayoutDetails>();
		}
	}
	
	public static FlurryAdManager getInstance() {
		if (instance == null) {
			instance = new FlurryAdManager();
		}
		return instance;
	}

	@Override
	public void init() {
		// Returns early only after a successful init; a missing main activity or appID leaves the
		// flag false, so a later call tries again.
		if (m_bInitialised) {
			return;
		}
		NMALib.Log.credentials(DEBUG_TAG,"Flurry version: 4.1.0");
		if (NMALib.getMainActivity() == null) {
			NMALib.Log.e(DEBUG_TAG,"AdManager's main activity is null");
		} else {
			m_FlurryAppID = NMALib.getSetting("appID");
			if (m_FlurryAppID == null) {
				NMALib.Log.e(DEBUG_TAG,"No Credentials");
			} else {
				NMALib.Log.credentials(DEBUG_TAG,"Flurry App ID: " + m_FlurryAppID);
				FlurryAgent.onStartSession(NMALib.getMainActivity(), m_FlurryAppID);
				FlurryAds.setAdListener(this);
				NMALib.Log.d(DEBUG_TAG,"FlurryAdManager initialised");
				
				// When NMALib reports debug enabled, Flurry logs verbosely and serves test ads.
				if ( NMALib.isDebugEnabled() ) {
					FlurryAgent.setLogEnabled(true);
					FlurryAgent.setLogLevel(android.util.Log.VERBOSE);
					FlurryAds.enableTestAds(true);
				}
				
				m_bInitialised = true;
			}
		}
	}

	@Override
	public synchronized void launchInterstitial(Activity activity, String adSpace) {
		// Offline requests are dropped without any failure callback.
		if (!Utils.isNetworkAvailable(activity)) {
			NMALib.Log.w(DEBUG_TAG, "No internet");
			return;
		}		

		NMALib.Log.d(DEBUG_TAG,"Flurry Launching Interstitial.Placement: " + adSpace);
		// An existing map entry means a fetch for this space is still pending, so a second launch
		// before it resolves starts nothing new.
		if (!FlurryAds.isAdReady(adSpace)) {
			// check if there is an instance of this space ad in progress
			if (m_adDetailsForSpaces.get(adSpace) == null) {
				// retain the layout & context associated with this ad space
				AdLayoutDetails layoutDetailsForSpace = new AdLayoutDetails(activity, NMALib.getAdLayout(),AdType.AD_INTERSTITIAL);
				// Stored before fetchAd so the entry is present when spaceDidReceiveAd or
				// spaceDidFailToReceiveAd looks it up.
				m_adDetailsForSpaces.put(adSpace, layoutDetailsForSpace);
				FlurryAds.fetchAd(activity, adSpace, NMALib.getAdLayout(), FlurryAdSize.FULLSCREEN);
			}
		} else {
			// A ready ad is shown immediately in the current ad layout and gets no map entry.
			FlurryAds.displayAd(activity, adSpace, NMALib.getAdLayout());
			NMALib.onAdDisplay(adSpace);
		}
	}

	@Override
	public void launchMoreGames(Activity activity, String placementName) {
		launchInterstitial(activity, placementName);
	}

	@Override
	public void onResume() {
		NMALib.Log.d(DEBUG_TAG,"onResume");
	}

	@Override
	public void onPause() {
		NMALib.Log.d(DEBUG_TAG,"onPause");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	//Flurry specific ads callbacks 
	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
		// Every ad Flurry offers is accepted.
		NMALib.Log.d(DEBUG_TAG,"shouldDisplayAd true");
		return true;
	}

	@Override
	public void onAdClosed(String adSpace) {
		NMALib.onAdDismiss(adSpace);
		NMALib.Log.d(DEBUG_TAG,"Ad closed." + adSpace);
	}

	@Override
	public void onAdOpened(String adSpace) {		
	}

	@Override
	public void onApplicationExit(String adSpace) {
		NMALib.Log.d(DEBUG_TAG,"onApplicationExit " + adSpace);
	}

	@Override
	public void onRenderFailed(String adSpace) {
		// Render failures are reported with no error text.
		NMALib.onAdFailure(adSpace, null);
		NMALib.Log.d(DEBUG_TAG,"onRenderFailed " + adSpace);
	}

	@Override
	public void onRendered(String adSpace) {
		
	}

	@Override
	public synchronized void spaceDidReceiveAd(String adSpace) {
		NMALib.Log.d(DEBUG_TAG,"didrecieveAd. Ad Space:" + adSpace);
		
		// check if there is context/layout saved for this ad space
		AdLayoutDetails layoutDetailsForSpace = m_adDetailsForSpaces.get(adSpace);
		// Only fetches started by launchInterstitial have an entry; for any other space the
		// received ad is not displayed here.
		if (layoutDetailsForSpace != null) {
			// Uses the activity and layout saved at fetch time, not the current ones.
			FlurryAds.displayAd(layoutDetailsForSpace.m_NeededContext, adSpace, layoutDetailsForSpace.m_Layout);
			NMALib.onAdDisplay(adSpace);
		}
		
		//remove this ad space from the pending details
		m_adDetailsForSpaces.remove(adSpace);
	}

	@Override
	public synchronized void spaceDidFailToReceiveAd(String adSpace) {
		// The failure is reported and the pending entry removed, so the next launch for this space
		// fetches again.
		NMALib.onAdFailure(adSpace, null);
		NMALib.Log.w(DEBUG_TAG,"Failed to recieve add for " + adSpace);
		
		//remove this space from the context/layout table
		m_adDetailsForSpaces.remove(adSpace);
	}
	
	@Override
	public void onAdClicked(String adSpace) {
		NMALib.Log.w(DEBUG_TAG,"Ad Clicked. " + adSpace);
	}
	
	@Override
	public void onStart() {
		NMALib.Log.d(DEBUG_TAG,"onStart");
	}

	@Override
	public void onStop() {
		NMALib.Log.d(DEBUG_TAG,"onStop");
	}

	@Override
	public void onDestroy() {
		NMALib.Log.d(DEBUG_TAG,"onDestroy");
	}

	@Override
	public void onBannerVisibilityChange(boolean visible) {
		NMALib.Log.d(DEBUG_TAG,"onBannerVisibilityChange " + visible);
	}

	@Override
	public void adBannerViewToAdLayout() {
		NMALib.Log.d(DEBUG_TAG,"adBannerViewToAdLayout");
	}

	@Override
	public void onVideoCompleted(String adSpace) {
	}

	@Override
	public void cacheInterstitial(String placementName) {
		// Caching is not implemented for Flurry: only an error is logged, whatever the caching
		// flag says.
		NMALib.Log.e(DEBUG_TAG, "Caching not supported yet");
	}

	@Override
	public void cacheMoreGames(String placementName) {
		NMALib.Log.e(DEBUG_TAG, "Caching not supported yet");
	}
}
