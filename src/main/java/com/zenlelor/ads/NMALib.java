/*
 * Holds all ad state in statics shared by every caller. Routing goes from placement name to
 * network name to the initialised manager. Banner and lifecycle calls fan out to every manager in
 * s_managers, in the order the networks appear in the settings file. getSetting gives each
 * network's entries to its manager only while that manager's init runs. onDestroy drops the
 * managers and activity references, and a later init rereads the settings and builds the map
 * again.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.widget.RelativeLayout;

import com.playhaven.android.data.Reward;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ad library's entry point, used statically. init keeps the main activity and the ad layout,
 * reads res/xml/settings_ads.xml (a network element of entries per network, and the placement
 * list, each placement with its network) and initialises the managers it has settings for. Each
 * launch goes to the network of its placement, or to a bundled local interstitial while those are
 * enabled. Ad events are reported to the main activity when it is an NMALibDelegate.
 */
public class NMALib {

	private static final String DEBUG_TAG = "NMALib";
	private static final String SETTINGS_XML = "settings_ads";
	private static final String NETWORK_TAG = "network";
	private static final String ENTRY_TAG = "entry";
	private static final String PLACEMENT_TAG = "placement";
	/**
	 * The placement launchMoreGames uses.
	 */
	private static final String MORE_GAMES_PLACEMENT = "more_games";

	/**
	 * Only LOG_EVERYTING turns on the Log wrappers below.
	 */
	public enum DevelopementLevel {
		LOG_EVERYTING,
		DISABLED
	}

	public enum Store {
		GOOGLE_PLAY
	}

	/**
	 * Logs only while the developement level is LOG_EVERYTING.
	 */
	public static class Log {
		public static void d(String tag, String msg) {
			if (isDebugEnabled())
				android.util.Log.d(tag, msg);
		}

		public static void w(String tag, String msg) {
			if (isDebugEnabled())
				android.util.Log.w(tag, msg);
		}

		public static void e(String tag, String msg) {
			if (isDebugEnabled())
				android.util.Log.e(tag, msg);
		}

		/**
		 * Used for init's app ID and store line; it is written at info level and, like the others,
		 * only while debug is on.
		 */
		public static void credentials(String tag, String msg) {
			if (isDebugEnabled())
				android.util.Log.i(tag, msg);
		}
	}

	/**
	 * Logging stays off until setDevelopement is called.
	 */
	private static DevelopementLevel s_developement = DevelopementLevel.DISABLED;
	private static Activity s_mainActivity = null;
	private static RelativeLayout s_adLayout = null;
	private static NMALibDelegate s_delegate = null;
	private static String s_localInterstitialsFolder = null;
	private static boolean s_localInterstitialsEnabled = false;
	/**
	 * -1 means no alignment was set; setBannersParrentLayout applies the alignment only when it is
	 * set.
	 */
	private static int s_bannerAlign = -1;
	/**
	 * Linked maps keep the XML order, so managers are initialised in file order and the first
	 * placement in the file is the one given to the delegate.
	 */
	private static Map<String, Map<String, String>> s_networkSettings = new LinkedHashMap<String, Map<String, String>>();
	private static Map<String, Placement> s_placements = new LinkedHashMap<String, Placement>();
	/**
	 * The managers init was run for, by network name.
	 */
	private static Map<String, ManagerBase> s_managers = new LinkedHashMap<String, ManagerBase>();
	/**
	 * Settings of the network whose manager is being initialised; getSetting reads these.
	 */
	private static Map<String, String> s_currentSettings = null;

	public static void setDevelopement(DevelopementLevel level) {
		s_developement = level;
	}

	public static boolean isDebugEnabled() {
		return s_developement == DevelopementLevel.LOG_EVERYTING;
	}

	public static void init(String appId, Store store, Activity activity, RelativeLayout adLayout) {
		// A null activity leaves any earlier state in place.
		if (activity == null) {
			Log.e(DEBUG_TAG, "init: main activity is null");
			return;
		}
		s_mainActivity = activity;
		s_adLayout = adLayout;
		// Without a delegate, ad events are only logged.
		s_delegate = activity instanceof NMALibDelegate ? (NMALibDelegate) activity : null;
		Log.credentials(DEBUG_TAG, "App ID: " + appId + " Store: " + store);
		loadSettings();

		// Networks without a matching manager are skipped with a warning and never reach
		// s_managers, so their placements resolve to no manager.
		for (Map.Entry<String, Map<String, String>> network : s_networkSettings.entrySet()) {
			ManagerBase manager = getManager(network.getKey());
			if (manager == null) {
				Log.w(DEBUG_TAG, "Unknown network: " + network.getKey());
				continue;
			}
			// Set just around init so getSetting returns null at any other time.
			s_currentSettings = network.getValue();
			manager.init();
			s_currentSettings = null;
			s_managers.put(network.getKey(), manager);
		}
		if (s_delegate != null) {
			// The delegate gets every placement plus the first one in file order, or null when the
			// file listed none.
			s_delegate.onConfigurationListLoaded(s_placements, s_placements.isEmpty() ? null : s_placements.values().iterator().next());
		}
	}

	/**
	 * Names are matched exactly and case-sensitively; each manager comes from its getInstance, so
	 * a repeated init reuses the same instance.
	 */
	private static ManagerBase getManager(String network) {
		if (network.equals("chartboost"))
			return ChartBoostManager.getInstance();
		if (network.equals("flurry"))
			return FlurryAdManager.getInstance();
		if (network.equals("playhaven"))
			return PlayhavenManager.getInstance();
		if (network.equals("samsung"))
			return SamsungAdHubManager.getInstance();
		return null;
	}

	private static void loadSettings() {
		// Cleared first, so a missing file leaves no networks or placements; after a parse error,
		// only what was read before it remains.
		s_networkSettings.clear();
		s_placements.clear();
		// getIdentifier gives 0 when the app has no such xml resource.
		int id = s_mainActivity.getResources().getIdentifier(SETTINGS_XML, "xml", s_mainActivity.getPackageName());
		if (id == 0) {
			Log.e(DEBUG_TAG, "No " + SETTINGS_XML);
			return;
		}
		XmlResourceParser xml = s_mainActivity.getResources().getXml(id);
		try {
			Map<String, String> network = null;
			// Only start tags are examined; an entry belongs to the latest network element above
			// it, and entries before any network are ignored.
			while (xml.next() != XmlPullParser.END_DOCUMENT) {
				if (xml.getEventType() != XmlPullParser.START_TAG)
					continue;
				if (xml.getName().equals(NETWORK_TAG)) {
					network = new HashMap<String, String>();
					// A repeated network name replaces the earlier map, losing its entries, but
					// keeps the name's first position in the order.
					s_networkSettings.put(xml.getAttributeValue(null, "name"), network);
				} else if (xml.getName().equals(ENTRY_TAG) && network != null) {
					network.put(xml.getAttributeValue(null, "key"), xml.getAttributeValue(null, "value"));
				} else if (xml.getName().equals(PLACEMENT_TAG)) {
					String name = xml.getAttributeValue(null, "name");
					// A repeated placement name keeps the last network given for it.
					s_placements.put(name, new Placement(name, xml.getAttributeValue(null, "network")));
				}
			}
		} catch (XmlPullParserException e) {
			Log.e(DEBUG_TAG, SETTINGS_XML + ": " + e.getMessage());
		} catch (IOException e) {
			Log.e(DEBUG_TAG, SETTINGS_XML + ": " + e.getMessage());
		} finally {
			// The parser is closed whether parsing finished or failed.
			xml.close();
		}
	}

	/**
	 * Only meaningful while a manager's init runs: the settings of that manager's network.
	 */
	public static String getSetting(String key) {
		return s_currentSettings != null ? s_currentSettings.get(key) : null;
	}

	public static Activity getMainActivity() {
		return s_mainActivity;
	}

	public static RelativeLayout getAdLayout() {
		return s_adLayout;
	}

	public static void setLocalInterstitialsFolder(String folder) {
		s_localInterstitialsFolder = folder;
	}

	public static String getLocalInterstitalsFolder() {
		return s_localInterstitialsFolder;
	}

	public static void setLocalInterstitialsEnabled(boolean enabled) {
		s_localInterstitialsEnabled = enabled;
	}

	/**
	 * The android.view.Gravity of the banners in the banner layout.
	 */
	public static void setBannerAlign(int align) {
		// The alignment is stored for layouts set later and applied at once when a layout already
		// exists.
		s_bannerAlign = align;
		if (s_adLayout != null)
			s_adLayout.setGravity(align);
	}

	/**
	 * Banners are nested in this layout from now on; those already shown move into it.
	 */
	public static void setBannersParrentLayout(RelativeLayout layout) {
		// A null layout is accepted; each manager is still asked to move its banner.
		s_adLayout = layout;
		if (layout != null && s_bannerAlign != -1)
			layout.setGravity(s_bannerAlign);
		for (ManagerBase manager : s_managers.values())
			manager.adBannerViewToAdLayout();
	}

	public static void setBannersVisible(boolean visible) {
		for (ManagerBase manager : s_managers.values())
			manager.onBannerVisibilityChange(visible);
	}

	public static void launchInterstitial(String placementName) {
		if (s_mainActivity == null) {
			Log.w(DEBUG_TAG, "Not launching interstitial " + placementName + ": not initialised");
			return;
		}
		// While enabled, local interstitials take every placement, and the placement name is only
		// logged.
		if (s_localInterstitialsEnabled) {
			Log.d(DEBUG_TAG, "Launching local interstitial for " + placementName);
			LocalInterstitialActivity.startInterstitial(s_mainActivity);
			return;
		}
		ManagerBase manager = getPlacementManager(placementName);
		if (manager != null)
			manager.launchInterstitial(s_mainActivity, placementName);
	}

	public static void launchMoreGames() {
		if (s_mainActivity == null) {
			Log.w(DEBUG_TAG, "Not launching more games: not initialised");
			return;
		}
		ManagerBase manager = getPlacementManager(MORE_GAMES_PLACEMENT);
		if (manager != null)
			manager.launchMoreGames(s_mainActivity, MORE_GAMES_PLACEMENT);
	}

	/**
	 * Returns null when the placement is unknown or its network got no manager; for example, a
	 * placement listed with network chartboost resolves only if init created the chartboost
	 * manager.
	 */
	private static ManagerBase getPlacementManager(String placementName) {
		Placement placement = s_placements.get(placementName);
		ManagerBase manager = placement != null ? s_managers.get(placement.getNetwork()) : null;
		if (manager == null)
			Log.w(DEBUG_TAG, "No network for placement " + placementName);
		return manager;
	}

	public static void onStart() {
		for (ManagerBase manager : s_managers.values())
			manager.onStart();
	}

	public static void onStop() {
		for (ManagerBase manager : s_managers.values())
			manager.onStop();
	}

	public static void onPause() {
		for (ManagerBase manager : s_managers.values())
			manager.onPause();
	}

	public static void onResume() {
		for (ManagerBase manager : s_managers.values())
			manager.onResume();
	}

	/**
	 * After the managers, the main activity is let go; a new one comes with the next init.
	 */
	public static void onDestroy() {
		for (ManagerBase manager : s_managers.values())
			manager.onDestroy();
		// After this, lifecycle and banner calls reach no manager. The placements and network
		// settings stay until the next loadSettings.
		s_managers.clear();
		s_mainActivity = null;
		s_adLayout = null;
		s_delegate = null;
	}

	public static void onAdDisplay(String placementName) {
		Log.d(DEBUG_TAG, "Ad displayed: " + placementName);
		if (s_delegate != null)
			s_delegate.onInterstitialDisplay(placementName);
	}

	public static void onAdDismiss(String placementName) {
		Log.d(DEBUG_TAG, "Ad dismissed: " + placementName);
		if (s_delegate != null)
			s_delegate.onInterstitialDismiss(placementName);
	}

	public static void onAdFailure(String placementName, String error) {
		Log.w(DEBUG_TAG, "Ad failed: " + placementName + " " + error);
		if (s_delegate != null)
			s_delegate.onInterstitialFailed(placementName, error);
	}

	public static void onAdDismissedWithReward(String placementName, ArrayList<Reward> rewards) {
		// rewards must not be null, because its size is read to build the log text even when
		// logging is off.
		Log.d(DEBUG_TAG, "Ad dismissed with " + rewards.size() + " rewards: " + placementName);
		if (s_delegate != null)
			s_delegate.onInterstitialDismissedWithReward(placementName, rewards);
	}
}
