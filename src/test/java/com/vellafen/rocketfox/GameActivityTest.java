/*
 * Builds RocketFoxActivity directly with Robolectric and checks what it sets up and how it
 * answers: the ad library, analytics, purchases, the game controller, the native facade and the
 * links it opens. The activity and its libraries keep state in statics, so newProcess resets them
 * before each test, launch builds a fresh activity and end destroys it unless the test already
 * did. Results are read from the activity's static queries, the last UnityPlayer message and
 * Robolectric's log, toast and started-activity shadows. idle drains the main looper after each
 * event.
 */
package com.vellafen.rocketfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.bda.controller.Controller;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.sec.android.ad.AdHubView;
import com.unity3d.player.UnityPlayer;
import com.zenlelor.ads.NMALib;
import com.zenlelor.iap.AppConfig;
import com.zenlelor.iap.IAPManagerMain;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game activity started directly, as the licence check starts it once it allows the game. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Both are set by launch and used by end and the helpers.
	 */
	ActivityController<RocketFoxActivity> run;
	RocketFoxActivity game;

	/** Statics as in a new process; the flags build.xml lacks keep the code's defaults. */
	static void newProcess(Locale locale) throws Exception {
		// Build flags start false, and each test turns on only the ones it needs, such as samsung
		// or chartboostad.
		RocketFoxActivity.samsung = RocketFoxActivity.chartboostad = RocketFoxActivity.flurryad = false;
		RocketFoxActivity.debugging = RocketFoxActivity.nusdk = RocketFoxActivity.recieverAdded = false;
		RocketFoxActivity.firstResume = true;
		RocketFoxActivity.backPressed = false;
		RocketFoxActivity.backTime = -1;
		RocketFoxActivity.resetAllMogaButtons();
		// Private statics are reset through reflection.
		ReflectionHelpers.setStaticField(RocketFoxActivity.class, "mogaConnectionState", RocketFoxActivity.MogaConnectionState.DISCONNECTED);
		ReflectionHelpers.setStaticField(RocketFoxActivity.class, "nook", false);
		ReflectionHelpers.setStaticField(RocketFoxActivity.class, "langIndex", -1);
		Locale.setDefault(locale);
		// Cleared so lastMessage and the emptiness check see only this test's messages.
		UnityPlayer.messages.clear();
		AppConfig.s_iapType = AppConfig.IAPType.UNDEFINED;
		AppConfig.s_bDisableMarket = false;
		NMALib.setLocalInterstitialsEnabled(false);
		// Each ad manager's static instance field is nulled, so the next init creates new managers
		// for the new activity.
		for (String manager : new String[] {"ChartBoostManager", "FlurryAdManager", "PlayhavenManager", "SamsungAdHubManager"}) {
			Field instance = Class.forName("com.zenlelor.ads." + manager).getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Flurry logging is turned on so that logged can find event lines.
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogLevel(Log.INFO);
	}

	@Before
	public void start() throws Exception {
		newProcess(Locale.ENGLISH);
	}

	RocketFoxActivity launch() {
		run = Robolectric.buildActivity(RocketFoxActivity.class).setup();
		return game = run.get();
	}

	@After
	public void end() {
		// Skips the teardown when a test, or nookQuality through end, has already destroyed the
		// activity.
		if (run != null && !game.isDestroyed())
			run.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String lastMessage() {
		// Each message has three strings; for example {Reciever, PauseIfInGame, false} gives
		// Reciever.PauseIfInGame(false). At least one message must have been sent.
		String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		return m[0] + "." + m[1] + "(" + m[2] + ")";
	}

	/**
	 * True only when a log line under tag equals msg exactly.
	 */
	static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(msg))
				return true;
		return false;
	}

	void key(int action, int code) {
		// The key goes through the activity's controller, and the looper is then drained.
		game.mController.dispatch(new com.bda.controller.KeyEvent(action, code));
		idle();
	}

	@Test
	public void startFollowsTheShippedBuildAndPassesTheLifecycleOn() {
		launch();
		// NMALib serves the ads in the player's layout.
		assertSame(game, NMALib.getMainActivity());
		assertSame(game.getLayout(), NMALib.getAdLayout());
		// Analytics run a session with the build's key.
		FlurryManager.LogEvent("Started");
		assertTrue(logged("FlurryAgent", "event Started"));
		// Purchases hold the products of iap_products.
		assertNotNull(IAPManagerMain.getProductBylocalId("iapfullunlock"));
		// MOGA is on by default: the controller delivers to the game while it runs.
		assertSame(Controller.getInstance(game), game.mController);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(RocketFoxActivity.KeyState.DOWN.ordinal(), RocketFoxActivity.getBState(true));
		// false means no Chartboost ad is showing yet.
		assertFalse(Chartboost.onBackPressed());

		// While paused, the controller's B press is ignored and B stays IDLE.
		run.pause();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(RocketFoxActivity.KeyState.IDLE.ordinal(), RocketFoxActivity.getBState(true));
		// A later resume shows the "game_resume" interstitial (Chartboost's, per settings_ads).
		run.resume();
		idle();
		// Now true, because the resume interstitial is showing.
		assertTrue(Chartboost.onBackPressed());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(RocketFoxActivity.KeyState.DOWN.ordinal(), RocketFoxActivity.getBState(true));

		run.pause().stop().destroy();
		// Destroying the activity clears NMALib's main activity.
		assertNull(NMALib.getMainActivity());
		FlurryManager.LogEvent("After");
		// With the analytics session over, the event is no longer logged.
		assertFalse(logged("FlurryAgent", "event After"));
		// After destroy, the controller instance is no longer the game's.
		assertNotSame(game.mController, Controller.getInstance(game));
	}

	@Test
	public void controllerEventsReachTheGameQueries() throws Exception {
		launch();
		// With the receiver flag set, controller state changes are sent to the game.
		RocketFoxActivity.recieverAdded = true;
		// -1 before any state event.
		assertEquals(-1, RocketFoxActivity.getMogaControllerType());
		game.mController.dispatch(new StateEvent(4, 1));
		game.mController.dispatch(new StateEvent(1, 1));
		idle();
		assertEquals("Message Reciever.ChangeMogaControllerState(true)", lastMessage());
		assertFalse(RocketFoxActivity.playhaven || RocketFoxActivity.chartboost);
		assertEquals(1, RocketFoxActivity.getMogaControllerType());

		// The sticks come back with their signs flipped: axis 0 at 0.5 reads as X -0.5, axis 1 at
		// -0.25 as Y 0.25, axis 11 at 1 as X1 -1, and axis 14 at -1 as Y1 1.
		game.mController.dispatch(new MotionEvent().setAxisValue(0, 0.5f).setAxisValue(1, -0.25f).setAxisValue(11, 1f).setAxisValue(14, -1f));
		idle();
		assertEquals(-0.5f, RocketFoxActivity.getX(), 0f);
		assertEquals(0.25f, RocketFoxActivity.getY(), 0f);
		assertEquals(-1f, RocketFoxActivity.getX1(), 0f);
		assertEquals(1f, RocketFoxActivity.getY1(), 0f);
		// Following the same flip, the left d-pad key reads as X 1.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1f, RocketFoxActivity.getX(), 0f);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R2);
		// The same Start press reads DOWN with true and IDLE with false; the R2 release reads UP
		// with false.
		assertEquals(RocketFoxActivity.KeyState.DOWN.ordinal(), RocketFoxActivity.getStartState(true));
		assertEquals(RocketFoxActivity.KeyState.IDLE.ordinal(), RocketFoxActivity.getStartState(false));
		assertEquals(RocketFoxActivity.KeyState.UP.ordinal(), RocketFoxActivity.getR2State(false));
		// A counts for 200 ms after its event.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(RocketFoxActivity.KeyState.DOWN.ordinal(), RocketFoxActivity.getAState(false));
		// 250 ms passes the 200 ms window, so A is IDLE again.
		Thread.sleep(250);
		assertEquals(RocketFoxActivity.KeyState.IDLE.ordinal(), RocketFoxActivity.getAState(false));

		game.mController.dispatch(new StateEvent(1, 0));
		idle();
		assertEquals("Message Reciever.ChangeMogaControllerState(false)", lastMessage());
		// The disconnect also shows the disconnected toast.
		assertEquals(game.getString(R.string.ID_MOGA_DISCONNECTED), ShadowToast.getTextOfLatestToast());
		assertTrue(RocketFoxActivity.playhaven && RocketFoxActivity.chartboost);
		assertEquals(-1, RocketFoxActivity.getMogaControllerType());

		// The back key is reported once, within 200 ms of its release.
		assertEquals(1, RocketFoxActivity.getBackButtonState());
		// onKeyUp consumes back. The state reads 1 before, 0 once just after the release, then 1
		// again, and the activity keeps running.
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, RocketFoxActivity.getBackButtonState());
		assertEquals(1, RocketFoxActivity.getBackButtonState());
		assertFalse(game.isFinishing());
	}

	@Test
	public void controllerStatesSendOnlyWhatChanged() {
		launch();
		// Gone before it ever came: no toast, nothing sent.
		game.mController.dispatch(new StateEvent(1, 0));
		idle();
		assertNull(ShadowToast.getLatestToast());
		// Before the game's receiver is added a connection sends nothing, and nothing is resent later.
		game.mController.dispatch(new StateEvent(1, 1));
		idle();
		// The receiver is added only after the first connection; the second (1, 1) is no change,
		// so nothing is sent, and the type reads 0.
		RocketFoxActivity.recieverAdded = true;
		game.mController.dispatch(new StateEvent(1, 1));
		idle();
		assertTrue(UnityPlayer.messages.isEmpty());
		assertEquals(0, RocketFoxActivity.getMogaControllerType());
		// (2, 1) shows the battery-low toast.
		game.mController.dispatch(new StateEvent(2, 1));
		idle();
		assertEquals(game.getString(R.string.ID_BATTERY_LOW), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backClosesAShownChartboostAdInsteadOfReachingTheGame() {
		// Set before launch, so this activity starts with Chartboost ads on.
		RocketFoxActivity.chartboostad = true;
		launch();
		RocketFoxActivity.recieverAdded = true;
		RocketFoxActivity.JF_AdManager_LaunchChartboostAd("main_menu");
		// Showing the ad sends PauseIfInGame(false).
		assertEquals("Message Reciever.PauseIfInGame(false)", lastMessage());
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Message Reciever.PauseIfInGame(true)", lastMessage());
		// Back closes the ad, which sends PauseIfInGame(true), and the game's back state is left
		// at 1.
		assertEquals(1, RocketFoxActivity.getBackButtonState());
	}

	@Test
	public void facadeAnswersFromTheBuildAndOpensItsLinks() throws Exception {
		// newProcess's flags leave the build defaults, so the facade gives these answers.
		launch();
		assertEquals(1, AndroidNativeFacade.RF_IsFreemium());
		assertEquals(0, AndroidNativeFacade.RF_IsNook());
		assertEquals("MEDIUM", AndroidNativeFacade.RF_GetQuality());
		assertEquals(1, AndroidNativeFacade.RF_HasMoga());
		assertEquals(0, AndroidNativeFacade.RF_IsSamsung());
		assertEquals(0, AndroidNativeFacade.RF_IsDebugging());
		assertEquals("1.0", AndroidNativeFacade.JF_BuildVersion());
		// More games and PlayHaven follow the build, even while a controller has turned the ads off.
		game.mController.dispatch(new StateEvent(1, 1));
		idle();
		assertEquals(1, AndroidNativeFacade.RF_HasMoreGames());
		assertEquals(1, AndroidNativeFacade.RF_HasPlayhaven());

		assertEquals(1, AndroidNativeFacade.RF_HasFocus());
		game.mController.dispatch(new MotionEvent().setAxisValue(0, 1f));
		idle();
		// Losing focus resets X from 1 to 0 and sends PauseIfInGame(false); regaining focus sends
		// PauseIfInGame(true).
		game.onWindowFocusChanged(false);
		assertEquals(0, AndroidNativeFacade.RF_HasFocus());
		assertEquals(0f, RocketFoxActivity.getX(), 0f);
		assertEquals("Message Reciever.PauseIfInGame(false)", lastMessage());
		game.onWindowFocusChanged(true);
		assertEquals("Message Reciever.PauseIfInGame(true)", lastMessage());

		// ScreenOnFlag sets and clears FLAG_KEEP_SCREEN_ON on the window.
		RocketFoxActivity.ScreenOnFlag(true);
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		RocketFoxActivity.ScreenOnFlag(false);
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Each link is read with opened, which waits for launchURL's timer.
		RocketFoxActivity.LaunchMNG(0);
		assertEquals("https://play.google.com/store/search?q=com.namconetworks+%7C%7C+com.vellafen&c=apps", opened());
		AndroidNativeFacade.RF_Comics_DoShow();
		assertEquals("http://www.comics.example/strip/launch", opened());
		AndroidNativeFacade.RF_Truste_DoShow();
		assertEquals("http://redirect.example/?id=PRIVACY_PAGE_ID", opened());
		// Only a Samsung build has an ad bar.
		assertEquals(0, AndroidNativeFacade.JF_SuspendAdBar());
		assertNull(banner());
	}

	/** The address of the next view the game opened; launchURL opens it from a timer 100 ms later. */
	String opened() throws Exception {
		Intent intent = null;
		// Polls up to 40 times, 25 ms apart (about a second), draining the looper each time.
		for (int i = 0; i < 40 && intent == null; i++) {
			Thread.sleep(25);
			idle();
			intent = shadowOf(game).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * The first AdHubView child of the game's layout, or null.
	 */
	AdHubView banner() {
		for (int i = 0; i < game.getLayout().getChildCount(); i++)
			if (game.getLayout().getChildAt(i) instanceof AdHubView)
				return (AdHubView) game.getLayout().getChildAt(i);
		return null;
	}

	@Test
	public void samsungAndNookBuildsChangeTheAnswers() throws Exception {
		// Set before launch, so the Samsung ad bar is created.
		RocketFoxActivity.samsung = true;
		launch();
		idle();
		assertEquals(1, AndroidNativeFacade.RF_IsSamsung());
		// Resuming answers 0 and the banner is VISIBLE; suspending hides it as GONE.
		assertEquals(0, AndroidNativeFacade.JF_ResumeAdBar());
		assertEquals(View.VISIBLE, banner().getVisibility());
		AndroidNativeFacade.JF_SuspendAdBar();
		assertEquals(View.GONE, banner().getVisibility());

		// A nook build plays at high quality, except on the low-end nooks.
		assertEquals("HIGH", nookQuality("NOOK"));
		assertEquals("MEDIUM", nookQuality("BNTV250"));
	}

	String nookQuality(String model) throws Exception {
		// Ends the current activity, resets the statics, and relaunches as a nook build with the
		// given model. A second call ends the first nook activity the same way.
		end();
		newProcess(Locale.ENGLISH);
		ReflectionHelpers.setStaticField(RocketFoxActivity.class, "nook", true);
		ShadowBuild.setModel(model);
		launch();
		assertEquals(1, AndroidNativeFacade.RF_IsNook());
		return AndroidNativeFacade.RF_GetQuality();
	}
}
