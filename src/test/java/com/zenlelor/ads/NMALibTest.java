/*
 * Tests NMALib, which hands each placement to the ad network manager configured for it
 * (Chartboost, Flurry, PlayHaven or Samsung AdHub) and reports the outcome to its delegate. The
 * Game activity is that delegate and writes each callback down as a short string, so a test
 * compares its whole event list at once. Before each test, NMALib is destroyed and every manager
 * singleton is emptied by reflection, so getInstance() builds an uninitialised one. Logging is set
 * to its fullest so logged() can count the managers' messages through ShadowLog. A test calls
 * init() before launching, and calls made before init() do nothing.
 */
package com.zenlelor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;
import com.sec.android.ad.AdHubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A new Game and layout are built before each test, while NMALib and the managers are static and
 * are reset in newProcess.
 */
@RunWith(RobolectricTestRunner.class)
public class NMALibTest {

	/** The game activity as NMALib sees it; it writes down the ad events it is told of. */
	public static class Game extends Activity implements NMALibDelegate {
		/**
		 * Callbacks in the order NMALib made them; placements holds the map from the last
		 * configuration load.
		 */
		final List<String> events = new ArrayList<String>();
		Map<String, Placement> placements;

		public void onConfigurationListLoaded(Map<String, Placement> list, Placement initial) {
			placements = list;
		}

		public void onInterstitialDisplay(String placement) {
			events.add("display " + placement);
		}

		public void onInterstitialDismiss(String placement) {
			events.add("dismiss " + placement);
		}

		public void onInterstitialFailed(String placement, String error) {
			events.add("failed " + placement);
		}

		public void onInterstitialDismissedWithReward(String placement, ArrayList<Reward> rewards) {
			// Only the first reward is written down, and its quantity prints as a double, so a
			// reward of 5 reads "5.0".
			events.add("reward " + placement + " " + rewards.get(0).getTag() + " " + rewards.get(0).getQuantity());
		}
	}

	Game game;
	RelativeLayout layout;

	@Before
	public void newProcess() throws Exception {
		// As after a restart: the last game is gone and no manager exists yet.
		NMALib.onDestroy();
		// Each manager keeps its singleton in a private static field named instance; nulling it
		// makes the next getInstance() create a fresh, uninitialised manager.
		for (Class<?> manager : new Class<?>[] {ChartBoostManager.class, FlurryAdManager.class, PlayhavenManager.class, SamsungAdHubManager.class}) {
			Field instance = manager.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		NMALib.setLocalInterstitialsEnabled(false);
		NMALib.setDevelopement(NMALib.DevelopementLevel.LOG_EVERYTING);
		game = Robolectric.buildActivity(Game.class).setup().get();
		layout = new RelativeLayout(game);
		game.setContentView(layout);
		// Clearing after setup means logged() counts only the lines written during the test
		// itself.
		ShadowLog.clear();
	}

	void init() {
		// init() binds NMALib to the game as its delegate and to the layout, and starts the
		// managers its settings list.
		NMALib.init("YOUR_NMA_APPLICATION_ID", NMALib.Store.GOOGLE_PLAY, game, layout);
	}

	static ManagerBase[] managers() {
		return new ManagerBase[] {ChartBoostManager.getInstance(), FlurryAdManager.getInstance(), PlayhavenManager.getInstance(), SamsungAdHubManager.getInstance()};
	}

	/**
	 * Counts log lines under the tag whose message equals msg exactly, so a test can require a
	 * line to appear exactly once.
	 */
	static int logged(String tag, String msg) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			n += item.msg.equals(msg) ? 1 : 0;
		return n;
	}

	@Test
	public void initStartsEachManagerWithItsOwnSettings() {
		for (ManagerBase manager : managers())
			assertFalse(manager.isInitialised());
		init();
		// Only the networks settings_ads lists are started: Flurry's analytics stay the game's.
		for (ManagerBase manager : managers())
			assertEquals(!(manager instanceof FlurryAdManager), manager.isInitialised());
		assertEquals(1, logged("ChartBoostManager", "ChartBoost App ID: YOUR_CHARTBOOST_APP_ID"));
		assertEquals(Arrays.asList("game_resume", "more_games"), new ArrayList<String>(game.placements.keySet()));
	}

	@Test
	public void launchesReachThePlacementsNetworkAndReportBack() {
		init();
		NMALib.launchInterstitial("game_resume");
		assertTrue(Chartboost.onBackPressed());
		// The game opens PlayHaven's app_start itself; NMALib lists no placement for it.
		NMALib.launchInterstitial("app_start");
		assertNull(shadowOf(game).getNextStartedActivity());
		PlayhavenManager.getInstance().launchInterstitial(game, "app_start");
		Intent shown = shadowOf(game).getNextStartedActivity();
		assertEquals(FullScreen.class.getName(), shown.getComponent().getClassName());
		Robolectric.buildActivity(FullScreen.class, shown).setup().get().onBackPressed();
		NMALib.launchMoreGames();
		assertTrue(Chartboost.onBackPressed());
		// More games is reported without a placement, which the delegate writes down as null.
		assertEquals(Arrays.asList("display game_resume", "dismiss game_resume", "display app_start", "dismiss app_start", "display null", "dismiss null"), game.events);
	}

	@Test
	public void localInterstitialsShowTheBundledImagesInTurnAndCloseOnATap() {
		init();
		NMALib.setLocalInterstitialsFolder("NBNR_AdManager");
		NMALib.setLocalInterstitialsEnabled(true);
		// nextAd gives the first file (interstitial_1.png, 32 px wide), then the one left (48 px).
		for (int width : new int[] {32, 48}) {
			NMALib.launchInterstitial("game_resume");
			Intent shown = shadowOf(game).getNextStartedActivity();
			ActivityController<LocalInterstitialActivity> local = Robolectric.buildActivity(LocalInterstitialActivity.class, shown).setup();
			// Idling runs anything the local interstitial activity posted before its view tree is
			// inspected.
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup content = local.get().findViewById(android.R.id.content);
			// The ad image is the first child of the first child of the content view, and its
			// bitmap is its background, not its source.
			ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			assertEquals(width, ((BitmapDrawable) image.getBackground()).getBitmap().getWidth());
			image.performClick();
			assertTrue(local.get().isFinishing());
			local.destroy();
		}
		// Each local interstitial is reported once displayed and once dismissed, without a
		// placement name.
		assertEquals(Arrays.asList("display null", "dismiss null", "display null", "dismiss null"), game.events);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void bannersShowAndHideInTheBannerLayout() {
		init();
		NMALib.setBannerAlign(18);
		NMALib.setBannersParrentLayout(layout);
		NMALib.setBannersVisible(true);
		shadowOf(Looper.getMainLooper()).idle();
		View banner = layout.getChildAt(0);
		assertTrue(banner instanceof AdHubView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The screen is 320 dp wide at density 2: a 320x50 banner, 640 px wide.
		banner.measure(0, 0);
		assertEquals(640, banner.getMeasuredWidth());
		NMALib.setBannersVisible(false);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void samsungMoreGamesWithoutTheStoreShowsAnInterstitial() {
		init();
		// With activity checking on, starting an intent that no installed activity handles fails,
		// so the store cannot open and the manager shows an interstitial instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		SamsungAdHubManager.getInstance().launchMoreGames(null, "more_games");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("display null"), game.events);
	}

	@Test
	public void lifecycleCallsReachTheManagers() {
		init();
		NMALib.setBannersParrentLayout(layout);
		NMALib.setBannersVisible(true);
		shadowOf(Looper.getMainLooper()).idle();
		View banner = layout.getChildAt(0);
		NMALib.onStart();
		NMALib.onPause();
		// Pausing hides the banner, resuming shows it again, and destroying hides it for good.
		assertEquals(View.GONE, banner.getVisibility());
		NMALib.onResume();
		assertEquals(View.VISIBLE, banner.getVisibility());
		NMALib.onStop();
		NMALib.onDestroy();
		assertEquals(View.GONE, banner.getVisibility());
		for (String msg : new String[] {"OnStart()", "onPause", "onResume", "onStop()", "onDestroy()"})
			assertEquals(msg, 1, logged("ChartBoostManager", msg));
		// PlayHaven opens a session at init and again on each resume.
		assertEquals(2, logged("PlayHaven", "session opened for " + game.getPackageName()));
	}

	@Test
	public void noLaunchWithoutNetworkNorBeforeInit() {
		// Before init() these launches open nothing: no Chartboost ad is showing and the game
		// starts no activity.
		ChartBoostManager.getInstance().launchInterstitial(game, "game_resume");
		PlayhavenManager.getInstance().launchInterstitial(game, "app_start");
		NMALib.launchInterstitial("game_resume");
		assertFalse(Chartboost.onBackPressed());
		assertNull(shadowOf(game).getNextStartedActivity());
		init();
		// Without an active network both launches are dropped silently, with no failure callback
		// to the delegate.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NMALib.launchInterstitial("game_resume");
		NMALib.launchMoreGames();
		assertFalse(Chartboost.onBackPressed());
		assertEquals(new ArrayList<String>(), game.events);
	}

	@Test
	public void cachingOnlyWhenEnabled() {
		init();
		final List<String> cached = new ArrayList<String>();
		ChartBoostManager.getInstance().setChartboostDelegate(new ChartboostDelegate() {
			public void didCacheInterstitial(String location) {
				cached.add(location);
			}
		});
		// Caching is off by default, so this first call caches nothing and the delegate is not
		// told.
		ChartBoostManager.getInstance().cacheInterstitial("game_resume");
		assertEquals(new ArrayList<String>(), cached);
		ChartBoostManager.getInstance().setCachingEnabled(true);
		ChartBoostManager.getInstance().cacheInterstitial("game_resume");
		assertEquals(Arrays.asList("game_resume"), cached);
	}

	@Test
	public void playHavenDismissalReportsItsRewardsAndASelfCloseFails() {
		init();
		Bundle data = new Bundle();
		data.putParcelableArrayList("data.reward", new ArrayList<Reward>(Arrays.asList(new Reward("daily_foxfire", 5))));
		// Every dismiss type is delivered with the same reward bundle, and together they produce
		// only the two events asserted below.
		for (PlayHavenView.DismissType type : PlayHavenView.DismissType.values())
			PlayhavenManager.getInstance().onActivityResult(1, Activity.RESULT_OK,
					new Intent().putExtra("placementTag", "win_screen").putExtra("dismissType", type).putExtra("data", data));
		assertEquals(Arrays.asList("reward win_screen daily_foxfire 5.0", "failed win_screen"), game.events);
	}
}
