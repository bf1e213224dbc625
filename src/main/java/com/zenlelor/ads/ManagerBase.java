/*
 * Common base for the ad network managers: it keeps the initialised and caching flags with their
 * accessors and declares the init, launch, caching and activity lifecycle hooks each manager
 * implements.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.Intent;

/**
 * Extended by all ad managers such as Playhaven, Flurry etc.
 */
public abstract class ManagerBase {

	/**
	 * Subclass init sets this true only on success, and a true value makes later init calls return
	 * early.
	 */
	protected boolean m_bInitialised = false;
	/**
	 * PlayhavenManager preloads placements only while this is true.
	 */
	protected boolean m_bCachingEnabled = false;
	
	public boolean isInitialised() {
		return m_bInitialised;
	}

	public void setCachingEnabled(boolean enabled) {
		m_bCachingEnabled = enabled;
	}
	
	public boolean isCachingEnabled() {
		return m_bCachingEnabled;
	}
	
	public abstract void init();	
	
	public abstract void launchInterstitial(Activity activity, String placementName);

	public abstract void launchMoreGames(Activity activity, String placementName);
	
	public abstract void onResume();
	
	public abstract void onPause();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public abstract void onStart();

	public abstract void onStop();

	public abstract void onDestroy();
	
	public abstract void onBannerVisibilityChange(boolean visible);
	
	public abstract void adBannerViewToAdLayout();
	
	public abstract void cacheInterstitial(String placementName);
	
	public abstract void cacheMoreGames(String placementName);
}
