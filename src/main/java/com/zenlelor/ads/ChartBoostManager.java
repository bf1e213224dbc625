/*
 * Single shared adapter that starts a Chartboost session from NMALib settings, caches and shows
 * interstitials and the More Apps page, and answers Chartboost's callbacks. Each callback is
 * logged, reported to NMALib for some display, dismiss and failure events, and then passed on to
 * an optional second ChartboostDelegate set through setChartboostDelegate. The should* questions
 * return that delegate's answer, or true when none is set. init must succeed before caching,
 * launching or onStart do anything, and it needs the NMALib main activity plus both credentials.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.CBPreferences;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Chartboost.CBAgeGateConfirmation;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

/************************************************************************
 * adManager for ChartBoost ads
 *
 *
 * This is the 'glue' between the generic NMALib ads plugin and the Chartboost ad platform.
 *
 * The structure of the AdBase Manager follows the Chartboost API
 ***********************************************************************/
public class ChartBoostManager extends ManagerBase implements ChartboostDelegate
{
	// Debug tag
	private static final String DEBUG_TAG = "ChartBoostManager";

	// Prepare the Interstitial Ad
	private Chartboost m_ChartBoost;
	/**
	 * Filled from the NMALib settings appID and appSignature in init. Both must be non-null for
	 * init to succeed.
	 */
	private String m_chartBoostAppID = null;
	private String m_chartBoostAppSignature = null;

	// Prepare the delegate and add the delegate methods
	private ChartboostDelegate m_ChartBoostDelegate;

	/**
	 * Set by the constructor and by getInstance; every caller shares this one object.
	 */
	private static ChartBoostManager instance = null;

	/**
	 * Private, so getInstance is the way in. Fields are set up only while no instance exists yet.
	 */
	private ChartBoostManager()
	{
		if( instance == null )
		{
			instance = this;
			m_ChartBoost = Chartboost.sharedChartboost();
			m_ChartBoostDelegate = null;
			m_bInitialised = false;
			m_bCachingEnabled = false;
		}
	}

	/**
	 * Creates the manager on the first call. Later calls return the same object.
	 */
	public static ChartBoostManager getInstance()
	{
		if( instance == null )
		{
			instance = new ChartBoostManager();
		}
		return instance;
	}

	// ManagerBase overrides
	public void init()
	{
		// After a success, further calls do nothing. After a failure from a null activity or
		// missing credentials, m_bInitialised stays false, so init can be called again.
		if( m_bInitialised == false )
		{
			NMALib.Log.credentials(DEBUG_TAG, "ChartBoost version: 4.1.1");
			// Starts a new session with Chartboost

			if( NMALib.getMainActivity() == null )
			{
				NMALib.Log.e(DEBUG_TAG, "AdManager's main activity is null");
				return;
			}
			m_chartBoostAppID = NMALib.getSetting("appID");
			m_chartBoostAppSignature = NMALib.getSetting("appSignature");

			if( m_chartBoostAppID != null && m_chartBoostAppSignature != null )
			{
				NMALib.Log.credentials(DEBUG_TAG, "ChartBoost App ID: " + m_chartBoostAppID);
				NMALib.Log.credentials(DEBUG_TAG, "ChartBoost App Signature: " + m_chartBoostAppSignature);

				// Passes this object as the SDK's delegate, so Chartboost's callbacks land in the
				// did* and should* methods below.
				m_ChartBoost.onCreate(NMALib.getMainActivity(), m_chartBoostAppID, m_chartBoostAppSignature, this);
				CBPreferences.getInstance().setImpressionsUseActivities(true);
				m_bInitialised = true;
				NMALib.Log.d(DEBUG_TAG, "ChartboostManager initialised");
			}
			else
			{
				NMALib.Log.e(DEBUG_TAG, "No Credentials");
			}
		}
	}

	public void cacheInterstitial( String placementName )
	{
		// The constructor starts with m_bCachingEnabled false, so nothing is cached until caching
		// is turned on through ManagerBase.
		if( isCachingEnabled() )
		{
			if( m_bInitialised == false )
			{
				NMALib.Log.w(DEBUG_TAG, "Not caching interstitial:" + placementName);
				NMALib.Log.w(DEBUG_TAG, "Not initialised");
				return;
			}
			else
			{
				NMALib.Log.d(DEBUG_TAG, "Caching ChartBoost Interstitial.Placement: " + placementName);
				m_ChartBoost.cacheInterstitial(placementName);
			}
		}
	}

	/**
	 * placementName is only logged in the not-initialised case. The More Apps page is cached
	 * without a placement.
	 */
	public void cacheMoreGames( String placementName )
	{
		if( isCachingEnabled() )
		{
			if( m_bInitialised == false )
			{
				NMALib.Log.w(DEBUG_TAG, "Not caching More Apps");
				NMALib.Log.w(DEBUG_TAG, "Not initialised");
				return;
			}
			else
			{
				NMALib.Log.d(DEBUG_TAG, "Caching ChartBoost More Apps");
				m_ChartBoost.cacheMoreApps();
			}

		}
	}

	public void launchInterstitial( final Activity activity, final String placement )
	{
		// Checks run in order: not initialised, then no network, and either one only logs and
		// shows nothing.
		if( m_bInitialised == false )
		{
			NMALib.Log.w(DEBUG_TAG, "Not launching interstitial:" + placement);
			NMALib.Log.w(DEBUG_TAG, "Not initialised");
		}
		else if( Utils.isNetworkAvailable(activity) == false )
		{
			NMALib.Log.w(DEBUG_TAG, "Not launching interstitial:" + placement);
			NMALib.Log.w(DEBUG_TAG, "No internet");
		}
		else
		{
			// Showing goes through the UI thread, so this method can be called from any thread.
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					NMALib.Log.d(DEBUG_TAG, "Launching ChartBoost Interstitial.Placement: " + placement);
					m_ChartBoost.showInterstitial(placement);
				}
			});
		}
	}

	/**
	 * The same guards as launchInterstitial, written with an early return. The placement is not
	 * passed to Chartboost.
	 */
	public void launchMoreGames( final Activity activity, final String placement )
	{
		if( m_bInitialised == false )
		{
			NMALib.Log.w(DEBUG_TAG, "Not launching more games" + placement);
			NMALib.Log.w(DEBUG_TAG, "Not initialised");
			return;
		}

		if( Utils.isNetworkAvailable(activity) == false )
		{
			NMALib.Log.w(DEBUG_TAG, "Not launching more games:" + placement);
			NMALib.Log.w(DEBUG_TAG, "No internet");
		}
		else
		{
			NMALib.Log.d(DEBUG_TAG, "Launching ChartBoost More Games Widget.Placement does not matter for this add provider");
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					m_ChartBoost.showMoreApps();
				}
			});
		}
	}

	public void onStart()
	{
		NMALib.Log.d(DEBUG_TAG, "OnStart()");

		// Starts the Chartboost session only after init. onStop and onDestroy below forward
		// without this check.
		if (m_bInitialised)
		{
			m_ChartBoost.onStart(NMALib.getMainActivity());
		}
	}

	public void onStop()
	{
		NMALib.Log.d(DEBUG_TAG, "onStop()");
		m_ChartBoost.onStop(NMALib.getMainActivity());
	}

	public void onDestroy()
	{
		NMALib.Log.d(DEBUG_TAG, "onDestroy()");
		m_ChartBoost.onDestroy(NMALib.getMainActivity());
	}

	/**
	 * Takes no action on activity results.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{

	}
	
	public void onPause()
	{
		NMALib.Log.d(DEBUG_TAG, "onPause");
	}
	
	public void onResume()
	{
		NMALib.Log.d(DEBUG_TAG, "onResume");
	}
	
	public void onBannerVisibilityChange(boolean isVisible)
	{
		NMALib.Log.d(DEBUG_TAG, "onBannerVisibilityChange " + isVisible);
	}
	
	public void adBannerViewToAdLayout()
	{
		NMALib.Log.d(DEBUG_TAG, "adBannerViewToAdLayout");
	}
	
	// ChartBoost delegate functions
	public void didDismissInterstitial(String placement)
	{
		// NMALib hears of the dismissal before the forwarded delegate does.
		NMALib.onAdDismiss(placement);
		NMALib.Log.d(DEBUG_TAG, "didDismissInterstitial " + placement);
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didDismissInterstitial(placement);
		}

		// Cache the next interstitial for this placement.
		cacheInterstitial(placement);
	}

	public void didCloseInterstitial(String placement ) 
	{
		NMALib.Log.d(DEBUG_TAG, "didCloseInterstitial " + placement);
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didCloseInterstitial(placement);
		}
	}

	
	public void didClickInterstitial(String placement)
	{
		NMALib.Log.d(DEBUG_TAG, "didClickInterstitial " + placement);
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didClickInterstitial(placement);
		}
	}

	public void didShowInterstitial(String placement)
	{
		// Reported to NMALib before logging and forwarding, the same as the dismiss event.
		NMALib.onAdDisplay(placement);

		NMALib.Log.d(DEBUG_TAG, "didShowInterstitial " + placement);
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didShowInterstitial(placement);
		}
	}

	public void didFailToLoadInterstitial(String placement, CBError.CBImpressionError error)
	{
		// The enum constant's name is sent as the failure reason.
		NMALib.onAdFailure(placement, error.name());
		NMALib.Log.d(DEBUG_TAG, "didFailToLoad " + placement + " " + error.name());
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didFailToLoadInterstitial(placement, error);
		}

	}

	public void didFailToLoadMoreApps(CBError.CBImpressionError error)
	{
		// Unlike the interstitial failure, this is not reported to NMALib and is logged with
		// toString.
		NMALib.Log.d(DEBUG_TAG, "didFailToLoadMoreApps " + error.toString());
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didFailToLoadMoreApps(error);
		}
	}

	public void didFailToRecordClick(String placement, CBError.CBClickError error )
	{
		// A failed click is reported to NMALib as an ad failure for that placement.
		NMALib.onAdFailure(placement, error.name());
		NMALib.Log.d(DEBUG_TAG, "didFailToLoadUrl " + placement);
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didFailToRecordClick(placement, error);
		}
	}

	public boolean shouldRequestInterstitial(String placement)
	{
		// Defaults to true, so with no delegate set every interstitial request goes ahead.
		boolean bShouldLoad = true;

		if( m_ChartBoostDelegate != null )
		{
			bShouldLoad = m_ChartBoostDelegate.shouldRequestInterstitial(placement);
		}

		NMALib.Log.d(DEBUG_TAG, "shouldRequestInterstitial: " + bShouldLoad);
		return bShouldLoad;
	}

	public boolean shouldDisplayInterstitial(String placement)
	{
		// The same default-true pattern: without a delegate every cached interstitial is shown.
		boolean bShouldDisplay = true;

		if( m_ChartBoostDelegate != null )
		{
			bShouldDisplay = m_ChartBoostDelegate.shouldDisplayInterstitial(placement);
		}

		NMALib.Log.d(DEBUG_TAG, "shouldDisplayInterstitial: " + bShouldDisplay);
		return bShouldDisplay;
	}

	public void didCacheInterstitial(String placement)
	{
		NMALib.Log.d(DEBUG_TAG, "didCacheInterstitial: " + placement);
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didCacheInterstitial(placement);
		}
	}

// Setup functions and initialise

	public void setChartboostDelegate(ChartboostDelegate delegate)
	{
		// Passing null stops forwarding, and every should* method then returns true.
		m_ChartBoostDelegate = delegate;
	}

	public boolean shouldDisplayLoadingViewForMoreApps()
	{
		// Defaults to true when no delegate is set.
		boolean bDisplayLoadingView = true;

		if( m_ChartBoostDelegate != null )
		{
			bDisplayLoadingView = m_ChartBoostDelegate.shouldDisplayLoadingViewForMoreApps();
		}

		NMALib.Log.d(DEBUG_TAG, "shouldDisplayLoadingViewForMoreApps: " + bDisplayLoadingView);
		return bDisplayLoadingView;
	}

	public boolean shouldRequestMoreApps()
	{
		// Defaults to true when no delegate is set.
		boolean bShouldRequestMoreApps = true;

		if( m_ChartBoostDelegate != null )
		{
			bShouldRequestMoreApps = m_ChartBoostDelegate.shouldRequestMoreApps();
		}

		NMALib.Log.d(DEBUG_TAG, "shouldRequestMoreApps: " + bShouldRequestMoreApps);
		return bShouldRequestMoreApps;
	}

	public void didCacheMoreApps()
	{
		NMALib.Log.d(DEBUG_TAG, "didCacheMoreApps");
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didCacheMoreApps();
		}
	}

	public boolean shouldDisplayMoreApps()
	{
		// Defaults to true when no delegate is set.
		boolean bShouldDisplayMoreApps = true;

		if( m_ChartBoostDelegate != null )
		{
			bShouldDisplayMoreApps = m_ChartBoostDelegate.shouldDisplayMoreApps();
		}

		NMALib.Log.d(DEBUG_TAG, "shouldDisplayMoreApps: " + bShouldDisplayMoreApps);
		return bShouldDisplayMoreApps;
	}

	public void didDismissMoreApps()
	{
		// The More Apps page has no placement, so null goes to NMALib as its name.
		NMALib.onAdDismiss(null);
		NMALib.Log.d(DEBUG_TAG, "didDismissMoreApps");
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didDismissMoreApps();
		}
	}

	public void didCloseMoreApps()
	{
		NMALib.Log.d(DEBUG_TAG, "didCloseMoreApps");
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didCloseMoreApps();
		}
	}

	public void didClickMoreApps()
	{
		NMALib.Log.d(DEBUG_TAG, "didClickMoreApps");
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didClickMoreApps();
		}
	}

	public void didShowMoreApps()
	{
		NMALib.Log.d(DEBUG_TAG, "didShowMoreApps");
		// NMALib hears of the display with a null placement, matching the More Apps dismiss above.
		NMALib.onAdDisplay(null);
		if( m_ChartBoostDelegate != null )
		{
			m_ChartBoostDelegate.didShowMoreApps();
		}
	}

	public boolean shouldRequestInterstitialsInFirstSession()
	{
		// Defaults to true when no delegate is set.
		boolean bShouldRequestInterstitialsInFirstSession = true;

		if( m_ChartBoostDelegate != null )
		{
			bShouldRequestInterstitialsInFirstSession = m_ChartBoostDelegate.shouldRequestInterstitialsInFirstSession();
		}

		NMALib.Log.d(DEBUG_TAG, "shouldRequestInterstitialsInFirstSession: " + bShouldRequestInterstitialsInFirstSession);
		return bShouldRequestInterstitialsInFirstSession;
	}

	public boolean shouldPauseClickForConfirmation(CBAgeGateConfirmation confirmation)
	{
		// Always false, and unlike the other should* methods it does not consult the forwarded
		// delegate.
		return false;
	}
}
