package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK (an ad network that can't be had here). It takes both forms the
 * code calls: the shared instance (ChartBoostManager) and the static calls (RocketFoxActivity).
 * A session needs an activity, an app ID and a signature. Interstitials are cached and shown for
 * the location asked, once the delegate agrees; the shown one is closed by the back key
 * (onBackPressed), and every step is answered through the delegate.
 */
public class Chartboost {

	public interface CBAgeGateConfirmation {
	}

	private static final String MORE_APPS = "More Apps";
	private static final Chartboost s_shared = new Chartboost();
	private static final ChartboostDelegate s_noDelegate = new ChartboostDelegate() {
	};

	private static Activity s_activity = null;
	private static String s_appId = null;
	private static String s_appSignature = null;
	private static ChartboostDelegate s_delegate = null;
	private static final Set<String> s_cached = new HashSet<String>();
	/**
	 * The location on screen, MORE_APPS for More Apps, null when nothing is shown.
	 */
	private static String s_showing = null;

	public static Chartboost sharedChartboost() {
		return s_shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		s_delegate = delegate;
		startWithAppId(activity, appId, appSignature);
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		s_activity = activity;
		s_appId = appId;
		s_appSignature = appSignature;
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		s_delegate = delegate;
	}

	public static void onCreate(Activity activity) {
		s_activity = activity;
	}

	public static void onStart(Activity activity) {
		s_activity = activity;
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	/**
	 * Ends the session of that activity; whatever it showed is gone with it.
	 */
	public static void onDestroy(Activity activity) {
		if (activity != null && activity == s_activity) {
			s_activity = null;
			s_showing = null;
		}
	}

	public static boolean onBackPressed() {
		if (s_showing == null) {
			return false;
		}
		String location = s_showing;
		s_showing = null;
		if (location == MORE_APPS) {
			delegate().didCloseMoreApps();
			delegate().didDismissMoreApps();
		} else {
			delegate().didCloseInterstitial(location);
			delegate().didDismissInterstitial(location);
		}
		return true;
	}

	public static void cacheInterstitial(String location) {
		if (!delegate().shouldRequestInterstitial(location)) {
			return;
		}
		if (!inSession()) {
			delegate().didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_SESSION);
			return;
		}
		s_cached.add(location);
		delegate().didCacheInterstitial(location);
	}

	/**
	 * A location not cached yet is loaded first, if the delegate lets it be requested.
	 */
	public static void showInterstitial(String location) {
		if (!inSession()) {
			delegate().didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_SESSION);
			return;
		}
		if (!s_cached.contains(location) && !delegate().shouldRequestInterstitial(location)) {
			return;
		}
		if (delegate().shouldDisplayInterstitial(location)) {
			s_cached.remove(location);
			s_showing = location;
			// These delegate calls run inside this call; the real SDK makes them later, after
			// loading over the network.
			delegate().didShowInterstitial(location);
			delegate().didDisplayInterstitial(location);
		}
	}

	public void cacheMoreApps() {
		if (!delegate().shouldRequestMoreApps()) {
			return;
		}
		if (!inSession()) {
			delegate().didFailToLoadMoreApps(CBError.CBImpressionError.NO_SESSION);
			return;
		}
		delegate().didCacheMoreApps();
	}

	public void showMoreApps() {
		if (!inSession()) {
			delegate().didFailToLoadMoreApps(CBError.CBImpressionError.NO_SESSION);
			return;
		}
		if (delegate().shouldDisplayMoreApps()) {
			s_showing = MORE_APPS;
			delegate().didShowMoreApps();
		}
	}

	private static boolean inSession() {
		return s_activity != null && s_appId != null && s_appSignature != null;
	}

	private static ChartboostDelegate delegate() {
		return s_delegate != null ? s_delegate : s_noDelegate;
	}
}
