/*
 * Bridges the PlayHaven SDK to NMALib's ad callbacks as a lazily created singleton. init reads the
 * "token" and "secret" settings, configures PlayHaven with the main activity and sends an open
 * request, which onResume repeats. launchInterstitial preloads a placement and starts PlayHaven's
 * full-screen activity for a result. onActivityResult rebuilds the placement from the returned
 * intent and passes it to the shared placementListener. That listener reports display, failure,
 * dismissal or rewards to NMALib, and after each dismissal asks cacheInterstitial to preload the
 * placement again when caching is enabled.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Reward;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.ArrayList;

public class PlayhavenManager extends ManagerBase {

	private static final String DEBUG_TAG = "PlayHavenManager";
	/**
	 * Request code given to startActivityForResult in launchInterstitial.
	 */
	private static final int REQUEST_CODE = 1;
	
	private static PlayhavenManager instance = null;
	
	private String m_PHToken = null;
	private String m_PHSecret = null;
	
	/**
	 * Single listener attached to every placement created here and also called directly from
	 * onActivityResult.
	 */
	private PlacementListener placementListener = new PlacementListener() {
		
		@Override
		public void contentLoaded(com.playhaven.android.Placement placement) {
			NMALib.Log.d(DEBUG_TAG,"contentLoaded");
			//The method is called when the view is loaded and ready to launch,
			//so you have to present it in UI
			NMALib.onAdDisplay(placement.getPlacementTag());
		}

		@Override
		public void contentFailed(com.playhaven.android.Placement placement, PlayHavenException exception) {
			NMALib.Log.d(DEBUG_TAG,"contentFailed");
			//The method is called when the view failed to download or initialise
			//The exception contains the reason
			NMALib.onAdFailure(placement.getPlacementTag(),exception.getMessage());
		}
		
		@Override
		public void contentDismissed(com.playhaven.android.Placement placement,PlayHavenView.DismissType dismissType, Bundle data) {
			NMALib.Log.d(DEBUG_TAG,"didDismissContent");
			// A self-closed view counts as a failure; any other dismissal reports rewards if the
			// bundle holds a "data.reward" list, and a plain dismissal otherwise.
			if (dismissType == PlayHavenView.DismissType.SelfClose) {
				NMALib.onAdFailure(placement.getPlacementTag(),"The view closed itself due to some error");
			} else {
				//get and distribute the rewards for this interstitial view
				if (data != null) {
					ArrayList<Reward> rewards = data.getParcelableArrayList("data.reward");
					if (rewards != null) {
						NMALib.onAdDismissedWithReward(placement.getPlacementTag(), rewards);
					} else {
						NMALib.onAdDismiss(placement.getPlacementTag());
					}
				} else {
					NMALib.onAdDismiss(placement.getPlacementTag());					
				}
			}
			// Runs after every dismissal, failure included; cacheInterstitial does nothing unless
			// caching is enabled.
			PlayhavenManager.this.cacheInterstitial(placement.getPlacementTag());
		}
	};
	
	private PlayhavenManager() {
		if (instance == null) {
			m_bInitialised = false;
			m_bCachingEnabled = false;			
			instance = this;
		}
	}

	public void SendNewSessionRequest() {
		// The open request goes out only after a successful init and only when a main activity
		// exists.
		if (!m_bInitialised) {
			NMALib.Log.w(DEBUG_TAG, "SendNewSessionRequest: playhaven's Init not called");
			return;
		}

		Activity act = NMALib.getMainActivity();
		if( act == null ) {
			NMALib.Log.e( DEBUG_TAG, "SendNewSessionRequest: failed to get main activity" );
			return;
		}

		new OpenRequest().send( act );
	}
	
	public static PlayhavenManager getInstance() {
		if (instance == null) {
			instance = new PlayhavenManager();
		}
		return instance;
	}
	
	@Override
	public void init() {
		if (m_bInitialised) {
			return;
		}
		NMALib.Log.credentials(DEBUG_TAG,"Playhaven version: 2.2.4");
		m_PHToken = NMALib.getSetting("token");
		m_PHSecret = NMALib.getSetting("secret");
		// Missing credentials leave the manager uninitialised, so a later init call tries again.
		if (m_PHToken == null || m_PHSecret == null) {
			NMALib.Log.e(DEBUG_TAG,"No Credentials");
			return;
		}
		NMALib.Log.credentials(DEBUG_TAG,"PHToken: " + m_PHToken);
		NMALib.Log.credentials(DEBUG_TAG,"PHSecret: ****");

		Activity act = NMALib.getMainActivity();
		if( act == null ) {
			NMALib.Log.e( DEBUG_TAG, "playhaven init: failed to get main activity" );
			return;
		}

		// Set before configure and cleared if it throws, so the session request below, which
		// checks this flag, goes out only after a successful configure.
		m_bInitialised = true;
		
		try {
			PlayHaven.configure(act,m_PHToken,m_PHSecret);
		} catch (PlayHavenException e) {
			NMALib.Log.e(DEBUG_TAG, "playhaven init: PlayHaven.configure failed: " + e.toString());
			m_bInitialised = false;
		}
		
		if( m_bInitialised ) {
			NMALib.Log.d(DEBUG_TAG,"Playhaven initialised");				
			SendNewSessionRequest();
		}
	}
	
	@Override
	public void launchInterstitial(Activity activity, String placementName) {
		if( !m_bInitialised ) {
			NMALib.Log.d(DEBUG_TAG,"Not Launching Playhaven Interstitial.Placement: " + placementName + ".Not Initialised");
			return;
		}
		
		if( activity == null ) {
			NMALib.Log.e( DEBUG_TAG, "launchInterstitial: illegal null activity received as param." );
			return;
		}

		NMALib.Log.d(DEBUG_TAG,"Launching Playhaven Interstitial.Placement: " + placementName);
		com.playhaven.android.Placement placement = new com.playhaven.android.Placement(placementName);
		placement.setListener(placementListener);
		// Preloads with the application context, then hands the placement to PlayHaven's
		// FullScreen activity.
		placement.preload(activity.getApplicationContext());//we preload() previously the placement
		// The result returns to the calling activity under REQUEST_CODE and must be passed on to
		// onActivityResult.
		activity.startActivityForResult(FullScreen.createIntent(activity, placement), REQUEST_CODE);
		return;
	}
	
	@Override
	public void launchMoreGames(Activity activity, String placementName) {
		launchInterstitial(activity, placementName);
	}
	
	@Override
	public void onResume() {
		
		if( !m_bInitialised ) {
			NMALib.Log.d(DEBUG_TAG,"Init not called");
			return;
		}

		Activity act = NMALib.getMainActivity();
		if( act == null ) {
			NMALib.Log.e( DEBUG_TAG, "onResume: failed to get main activity" );
			return;
		}

		// Each resume after a successful init sends a fresh open request.
		SendNewSessionRequest();
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Expects the result intent from PlayHaven's full-screen view: its placementTag,
		// dismissType and data extras rebuild the placement, and contentDismissed then reports and
		// re-caches exactly as the listener path does. A missing dismissType is not SelfClose, so
		// it is reported as a dismissal.
		String placementTag = data.getStringExtra("placementTag");
		PlayHavenView.DismissType dismissType = (PlayHavenView.DismissType) data.getSerializableExtra("dismissType");
		Bundle dataExtra = data.getBundleExtra("data");
		com.playhaven.android.Placement placement = new com.playhaven.android.Placement(placementTag);
		placementListener.contentDismissed(placement, dismissType, dataExtra);
	}
	
	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onBannerVisibilityChange(boolean visible) {
	}

	@Override
	public void adBannerViewToAdLayout() {
	}

	@Override
	public void cacheInterstitial(String placementName) {
		// Checks run in order: caching flag, main activity, then initialisation; any miss returns
		// without preloading.
		if (!isCachingEnabled()) {
			return;
		}

		Activity act = NMALib.getMainActivity();
		if( act == null ) {
			NMALib.Log.e( DEBUG_TAG, "playhaven cacheInterstitial: failed to get main activity" );
			return;
		}

		if( !m_bInitialised ) {
			NMALib.Log.w(DEBUG_TAG,"PlayHaven cacheInterstitial failed for placement: " + placementName + ". Reason: AdManagerLib Main activity was not set up");
			return;
		}

		NMALib.Log.d(DEBUG_TAG,"Caching Playhaven Interstitial.Placement: " + placementName);
		com.playhaven.android.Placement placement = new com.playhaven.android.Placement(placementName);
		placement.setListener(placementListener);
		// When loading finishes, placementListener.contentLoaded calls NMALib.onAdDisplay for this
		// tag.
		placement.preload(act);
		return;
	}
	
	@Override
	public void cacheMoreGames(String placementName) {
		cacheInterstitial(placementName);
	}
}
