/*
 * Shows ads through the com.sec.android.ad SDK for the host library NMALib, as a singleton. init
 * reads the banner and interstitial inventory IDs and the seller detail from NMALib settings once,
 * picks a banner size from the screen, and builds the banner stopped; each received banner ad is
 * then moved into NMALib's ad layout. The static adsVisible flag, set by onBannerVisibilityChange,
 * decides whether the lifecycle callbacks stop or restart the banner. Each interstitial launch
 * builds a new interstitial on the UI thread, with this singleton as its listener, and its
 * display, close and failure are passed on to NMALib. launchMoreGames opens a store page for the
 * seller and falls back to an interstitial.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class SamsungAdHubManager extends com.zenlelor.ads.ManagerBase implements com.sec.android.ad.AdInterstitialListener {

	private static final String DEBUG_TAG = "AdHubManager";	
	
	/**
	 * Filled by init from NMALib settings. A null interstitial ID makes launchInterstitial return
	 * early, and a null banner ID means no banner view is built.
	 */
	private static String interstitialInventoryID = null;
	private static String bannersIntventoryID = null;
	private static String samsungSellerDetail = null;
	private static SamsungAdHubManager instance = null;
	
	/**
	 * Static, and true only after onBannerVisibilityChange(true). onPause does not clear it, so
	 * onResume restarts a banner that was showing before the pause.
	 */
	private static boolean adsVisible = false;
	
	/**
	 * Stays null when there is no banner ID or no main activity at init. onBannerVisibilityChange
	 * then logs an error and returns.
	 */
	private com.sec.android.ad.AdHubView adhubBannerView = null;
	
	/**
	 * Records itself as the instance only when none exists yet, and starts with initialisation and
	 * caching off.
	 */
	private SamsungAdHubManager()
	{
		if (instance==null)
		{
			m_bInitialised = false;
			m_bCachingEnabled = false;
			instance = this;
		}
	}
	
	public static SamsungAdHubManager getInstance()
	{
		if (instance == null)
			instance = new SamsungAdHubManager();
		return instance;
	}
	
	/**
	 * The m_bInitialised guard makes repeat calls do nothing. When both IDs are missing, init
	 * returns before the flag is set, so a later call reads the settings again.
	 */
	public void init() 
	{
		if (m_bInitialised==false)
		{   
			NMALib.Log.credentials(DEBUG_TAG, "Samsung AdHub version: 3.0.0");
		
			bannersIntventoryID = NMALib.getSetting("bannerInventoryID");
			interstitialInventoryID = NMALib.getSetting("interstitialInventoryID");
			samsungSellerDetail = NMALib.getSetting("sellerDetail");

			if ( interstitialInventoryID == null && bannersIntventoryID == null )
			{
				NMALib.Log.e(DEBUG_TAG, "No Credentials");
				return;
			}
			else
			{
				NMALib.Log.credentials(DEBUG_TAG, "Banners' inventory ID :" + bannersIntventoryID);
				NMALib.Log.credentials(DEBUG_TAG, "Interstitial's inventory ID :" + interstitialInventoryID);
				NMALib.Log.credentials(DEBUG_TAG, "Seller detail:" + samsungSellerDetail);
			}
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The main activity supplies the display metrics and is the context for the banner
			// view.
			if (bannersIntventoryID != null && NMALib.getMainActivity()!=null)
			{
				DisplayMetrics dm = new DisplayMetrics();
				NMALib.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Both sides are turned into dp before the ad size is chosen. For example, 720
				// px / 2.0 gives 360, which picks 320x50.
				float width = dm.widthPixels/dm.density;
				float height = dm.heightPixels/dm.density;
				
				NMALib.Log.d(DEBUG_TAG, "Width: " + width + " Height: " + height);
				
				if (width>=height)
					width = height;
				// Pick the ad size from the smaller screen side
				com.sec.android.ad.info.AdSize adSize = com.sec.android.ad.info.AdSize.TABLET_300x250; 
				// The thresholds are checked in ascending order, so the last one that passes wins.
				// For example, a 1600 px side at density 2.0 is 800 dp and gets 728x90, while
				// anything under 320 dp keeps 300x250.
				if (width>=320)
					adSize = com.sec.android.ad.info.AdSize.BANNER_320x50;
				if (width>=640)
			      	adSize = com.sec.android.ad.info.AdSize.BANNER_640x100;
			    if (width>=728)
			      	adSize = com.sec.android.ad.info.AdSize.TABLET_728x90;
			   
				NMALib.Log.d(DEBUG_TAG, "AdSize:" + adSize.toString());
				
				adhubBannerView = new com.sec.android.ad.AdHubView(NMALib.getMainActivity());
				adhubBannerView.setLayoutParams(lp);
				adhubBannerView.init(NMALib.getMainActivity(),bannersIntventoryID,adSize);
				
				// The banner is stopped right after init, so it only runs once
				// onBannerVisibilityChange(true) starts it.
				adhubBannerView.stopAd();
				
				// Each received ad re-attaches the banner to the ad layout. Failures are only
				// logged.
				adhubBannerView.setListener(new com.sec.android.ad.AdNotificationListener() 
				{

					public void onAdFailed(com.sec.android.ad.AdHubView adView, Exception exception) 
					{
						NMALib.Log.w(DEBUG_TAG, "Banner Ad Failed");
						if (exception!=null && exception.getMessage()!=null)
							NMALib.Log.w(DEBUG_TAG, "Samsung (Banner) Ad failed.Exception : "  + exception.getMessage());
						exception.printStackTrace();
					}

					public void onAdReceived(com.sec.android.ad.AdHubView adView) 
					{
						adBannerViewToAdLayout();
					}
				});
			}
			
			m_bInitialised = true;
			NMALib.Log.d(DEBUG_TAG, "AdHubManager initialised");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	/**
	 * Stops only a visible banner, then blocks the calling thread for one second before requesting
	 * a garbage collection.
	 */
	@Override
	public void onPause() {

		NMALib.Log.d(DEBUG_TAG, "onPause - AdsVisible:" + adsVisible);
		if (adsVisible && adhubBannerView !=null)
		{
			adhubBannerView.stopAd();
			try 
			{
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			System.gc();
		}
		
	}

	@Override
	public void onResume() 
	{
		NMALib.Log.d(DEBUG_TAG, "onResume - AdsVisible:" + adsVisible);
		if (adsVisible && adhubBannerView!=null)
			adhubBannerView.startAd();
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onDestroy() 
	{
		if (adsVisible && adhubBannerView!=null)
			adhubBannerView.stopAd();
	}
	
	/**
	 * Keeps adsVisible in step with the banner's start and stop state, so the lifecycle callbacks
	 * act on the last requested visibility.
	 */
	@Override
	public void onBannerVisibilityChange(boolean visible) 
	{
		if (adhubBannerView == null)
		{
			NMALib.Log.e(DEBUG_TAG, "adhubView was null");
			return;
		}
		
		NMALib.Log.d(DEBUG_TAG, "onBannerVisibilityChange(" + visible + ")");
		if(visible) 
		{
			adsVisible = true;
			adhubBannerView.startAd();
		} 
		else 
		{
			adsVisible = false;
			adhubBannerView.stopAd();
		}
		
	}
	
	public void cacheInterstitial(String placementName)
	{
		NMALib.Log.e(DEBUG_TAG,"Caching not supported yet");
	}
	
	/**
	 * activity is dereferenced without a check, so callers must pass one. launchMoreGames
	 * substitutes the main activity when it was given null.
	 */
	public void launchInterstitial(final Activity activity, String placementName)
	{
		if ( interstitialInventoryID == null )
		{
			NMALib.Log.w(DEBUG_TAG,"Interstitials : No inventory id was set up");
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
		
		@Override
			public void run() 
		{
				NMALib.Log.d(DEBUG_TAG,"Launching AdHubManager Interstitial");
				com.sec.android.ad.AdHubInterstitial adHubInterstitial = new com.sec.android.ad.AdHubInterstitial(activity,interstitialInventoryID);
				// Inside the Runnable, this would be the Runnable itself, so the singleton is
				// passed as the interstitial listener.
				adHubInterstitial.setListener(getInstance());
				adHubInterstitial.startAd(); 
			}
		});
		
	}

	@Override
	public void cacheMoreGames(String placementName)
	{
		NMALib.Log.e(DEBUG_TAG, "Caching not supported yet");
	}
	
	@Override
	public void launchMoreGames(Activity activity, String placementName)
	{
		NMALib.Log.d(DEBUG_TAG,"Trying to launch more games");
		// The store path runs only with a seller detail. Every other outcome ends at the
		// interstitial fallback below.
		if (samsungSellerDetail != null )
		{
			NMALib.Log.d(DEBUG_TAG,"Trying to launch more games trough samsung apps");
			Activity launchActivity = null;
			
			// A null activity falls back to the main activity, for the store intent and the
			// interstitial fallback alike.
			if (activity != null)
				launchActivity = activity;
			else
				launchActivity = NMALib.getMainActivity();

			if (launchActivity != null)
			{
				// The seller detail from the settings is appended as the last path segment of the
				// store URI.
				String URIString = "samsungapps://SellerDetail/" + samsungSellerDetail;
				Intent moreGamesIntent = new Intent();
				moreGamesIntent.setData(Uri.parse(URIString));
				//Launch Samsung ads in new task
				moreGamesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				
				try
				{
					launchActivity.startActivity(moreGamesIntent);
					NMALib.Log.d(DEBUG_TAG,"More games launched succesfully trough samsung apps");
					// Returning here skips the interstitial fallback.
					return;
				} 
				catch (ActivityNotFoundException e) 
				{
					// Thrown when no installed app handles the URI. Control then falls through to
					// the interstitial.
					NMALib.Log.d(DEBUG_TAG,"moreGamesIntent was null.SamsungApps is probably not installed");
					e.printStackTrace();
				}
				
			}
		}
		else
		{
			NMALib.Log.d(DEBUG_TAG,"No Seller Detail");
		}
		//If we reach this point it means we couldn't launch more games so let's launch interstitial instead
		NMALib.Log.d(DEBUG_TAG,"Launghing interstitial instead of more games");
		// This point is reached when the seller detail is null, when no activity is available, or
		// when the store intent fails.
		launchInterstitial(activity != null ? activity : NMALib.getMainActivity(), placementName);
	}
	
	/**
	 * The view change is posted to the ad layout so it runs on that view's thread. The banner is
	 * first removed from its current parent, because Android rejects adding a view that already
	 * has a parent.
	 */
	@Override
	public void adBannerViewToAdLayout()
	{
		if (adhubBannerView != null && NMALib.getAdLayout()!=null)
		{
			/*Add the banner to the ad layout from the UI thread.*/
			NMALib.getAdLayout().post(new Runnable() {
		         public void run() 
		         {
		        	 if (adhubBannerView.getParent() != null)
		        	 {
		        		 RelativeLayout parentLayout = (RelativeLayout)adhubBannerView.getParent();
		        		 parentLayout.removeView(adhubBannerView);
		        	 }
		        	 
		        	 NMALib.getAdLayout().addView(adhubBannerView);
		         }
		    });
		}
	}

	/**
	 * The failure is forwarded to NMALib with a null first argument, and so are the close and
	 * display events below.
	 */
	@Override
	public void onAdInterstitialFailed(com.sec.android.ad.AdHubInterstitial interstitial, Exception exception) {
		NMALib.Log.d(DEBUG_TAG,"Intersitial Failed.");
		NMALib.onAdFailure(null,exception.getMessage());
		if (exception!= null && exception.getMessage() != null)
			NMALib.Log.d(DEBUG_TAG,exception.getMessage());
	}

	@Override
	public void onAdInterstitialClosed(com.sec.android.ad.AdHubInterstitial interstitial) {
		NMALib.onAdDismiss(null);
		NMALib.Log.d(DEBUG_TAG,"Intersitial Closed");
	}

	@Override
	public void onAdInterstitialReceived(com.sec.android.ad.AdHubInterstitial interstitial) {
		NMALib.Log.d(DEBUG_TAG,"Intersitial Recieved");
		NMALib.onAdDisplay(null);
	}
	
}
