/*
 * Drives RocketFoxActivity's static ad, analytics and shop entry points the way the game's scripts
 * call them, then checks the effects through Robolectric shadows and the messages UnityPlayer
 * records. Before each test the statics are reset and a Google account is added; start() then
 * builds the activity, runs what it posted and clears the recorded messages, so sent() lists only
 * what the test itself triggers. Chartboost.onBackPressed() returning true serves as the sign that
 * a Chartboost ad is open, and a started FullScreen activity as the sign of a PlayHaven one.
 */
package com.vellafen.rocketfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.bda.controller.Controller;
import com.bda.controller.StateEvent;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;
import com.unity3d.player.UnityPlayer;
import com.zenlelor.iap.AppConfig;
import com.zenlelor.iap.IAPManagerMain;
import com.zenlelor.iap.Google_v3.IabHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The game's calls into its ads, analytics and shop, made as the game's scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

	/**
	 * Product ids handed to IabHelper.recordPurchase, so that a later request or restore for them
	 * finds them paid.
	 */
	static final String FOXFIRE1 = "com.vellafen.rocketfox.iapfoxfire1";
	static final String FULL_UNLOCK = "com.vellafen.rocketfox.iapfullunlock";

	ActivityController<RocketFoxActivity> controller;
	RocketFoxActivity game;

	@Before
	public void freshProcess() throws Exception {
		// Statics start as in a new process; build.xml then sets the flags it holds.
		RocketFoxActivity.playhaven = RocketFoxActivity.chartboost = false;
		RocketFoxActivity.flurryad = RocketFoxActivity.chartboostad = RocketFoxActivity.samsung = false;
		RocketFoxActivity.recieverAdded = RocketFoxActivity.rewardAvailable = RocketFoxActivity.noGoogleAcct = false;
		RocketFoxActivity.rewardQuantity = 0;
		RocketFoxActivity.firstResume = true;
		RocketFoxActivity.SetFullVersion(false);
		// mogaConnectionState is private, so it is reset by reflection; a connected state left
		// over from the controller test would otherwise keep every later interstitial from
		// launching.
		Field moga = RocketFoxActivity.class.getDeclaredField("mogaConnectionState");
		moga.setAccessible(true);
		moga.set(null, RocketFoxActivity.MogaConnectionState.DISCONNECTED);
		AppConfig.s_iapType = AppConfig.IAPType.UNDEFINED;
		AppConfig.s_bDisableMarket = false;
		UnityPlayer.messages.clear();
		// Restoring needs a Google account, so one is present by default;
		// restoreNeedsAGoogleAccountAndANetwork removes it again for its own case.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
	}

	@After
	public void close() {
		// controller stays null when a test fails before start(), and tearing down a missing
		// activity would hide that failure behind a NullPointerException.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * setup() runs the activity through create, start and resume; idling then runs what that
	 * posted, and the clear drops the messages sent during startup.
	 */
	void start() {
		controller = Robolectric.buildActivity(RocketFoxActivity.class).setup();
		game = controller.get();
		idle();
		UnityPlayer.messages.clear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each recorded message is an array of target, method and argument; only the last two are
	 * formatted, so "PauseIfInGame(false)" stands for method PauseIfInGame with argument false.
	 */
	static List<String> sent() {
		List<String> out = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages)
			out.add(m[1] + "(" + m[2] + ")");
		return out;
	}

	@Test
	public void interstitialsAndMoreGamesReachTheirNetworks() {
		start();
		// game_resume and more_games go to Chartboost, while win_screen opens PlayHaven's
		// FullScreen activity for a result, carrying its placement as the placementTag extra.
		RocketFoxActivity.JF_AdManager_LaunchInterstitial("game_resume");
		assertTrue(Chartboost.onBackPressed());
		RocketFoxActivity.JF_AdManager_LaunchMoreGames("more_games");
		assertTrue(Chartboost.onBackPressed());
		RocketFoxActivity.JF_AdManager_LaunchInterstitial("win_screen");
		Intent shown = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(FullScreen.class.getName(), shown.getComponent().getClassName());
		assertEquals("win_screen", shown.getStringExtra("placementTag"));
	}

	@Test
	public void noInterstitialWhenFullVersionOwnedOrControllerConnected() {
		start();
		RocketFoxActivity.SetFullVersion(true);
		RocketFoxActivity.JF_AdManager_LaunchInterstitial("game_resume");
		assertFalse(Chartboost.onBackPressed());
		RocketFoxActivity.SetFullVersion(false);
		// Once the looper has delivered this state event, the controller counts as connected and
		// neither the Chartboost nor the PlayHaven placement launches.
		Controller.getInstance(game).dispatch(new StateEvent(1, 1));
		idle();
		RocketFoxActivity.JF_AdManager_LaunchInterstitial("game_resume");
		RocketFoxActivity.JF_AdManager_LaunchInterstitial("win_screen");
		assertFalse(Chartboost.onBackPressed());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void flurryAdShowsWhenItsFlagIsOnAndTheGameIsNotOwned() {
		// The ad library runs beside it (no chartboostad) and leaves Flurry to the game.
		RocketFoxActivity.flurryad = true;
		start();
		// The Flurry ad shows as one extra child of the content view, so the child count before
		// and after each launch tells whether it appeared.
		ViewGroup content = game.findViewById(android.R.id.content);
		int views = content.getChildCount();
		RocketFoxActivity.SetFullVersion(true);
		RocketFoxActivity.JF_AdManager_LaunchFlurryAd();
		assertEquals(views, content.getChildCount());
		RocketFoxActivity.SetFullVersion(false);
		RocketFoxActivity.JF_AdManager_LaunchFlurryAd();
		assertEquals(views + 1, content.getChildCount());
	}

	@Test
	public void chartboostAdShowsWhenItsFlagIsOnAndTheGameIsNotOwned() {
		RocketFoxActivity.chartboostad = true;
		start();
		RocketFoxActivity.SetFullVersion(true);
		RocketFoxActivity.JF_AdManager_LaunchChartboostAd("level_end");
		assertFalse(Chartboost.onBackPressed());
		RocketFoxActivity.SetFullVersion(false);
		// The owned-game launch sends no message, and the second launch, made with the receiver
		// flag set, sends exactly the pause pair asserted below.
		RocketFoxActivity.recieverAdded = true;
		RocketFoxActivity.JF_AdManager_LaunchChartboostAd("level_end");
		assertTrue(Chartboost.onBackPressed());
		assertEquals(Arrays.asList("PauseIfInGame(false)", "PauseIfInGame(true)"), sent());
	}

	/** The game opens PlayHaven's win_screen content, which carries a reward, and the player closes it. */
	void rewardGiven(String tag, double quantity) {
		// The reward is registered for win_screen before launching, and the closed FullScreen's
		// result code and intent are handed to the game's onActivityResult directly.
		FullScreen.putReward("win_screen", new Reward(tag, quantity));
		RocketFoxActivity.JF_AdManager_LaunchInterstitial("win_screen");
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		FullScreen content = Robolectric.buildActivity(FullScreen.class, request.intent).setup().get();
		content.onBackPressed();
		game.onActivityResult(request.requestCode, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
		// One screen only: the ad library lists no placement for win_screen.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void playHavenRewardReachesTheGameOnceItsReceiverIsAdded() {
		start();
		// Two rewards closed before the receiver: the game gets their floored sum once.
		FullScreen.putReward("win_screen", new Reward("win_screen_reward", 3.7));
		rewardGiven("daily_foxfire", 2);
		assertEquals(new ArrayList<String>(), sent());
		AndroidNativeFacade.NotyfiMessageRecieverAdded();
		rewardGiven("daily_foxfire", 4.9);
		// A reward tagged other sends nothing, and 4.9 arrives floored as 4, after the held total
		// of 5.
		rewardGiven("other", 7);
		assertEquals(Arrays.asList("OnUpsightFoxFireRewardGiven(5)", "OnUpsightFoxFireRewardGiven(4)"), sent());
	}

	@Test
	public void analyticsEventsAreLoggedWithTheirParameters() {
		start();
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
		ShadowLog.clear();
		AndroidNativeFacade.JF_FlurryLogEvent("Level Start");
		AndroidNativeFacade.JF_FlurryLogEventWithParam("Shop", "Hat", "Item");
		// The 2 is the number of key-value pairs in the flat array that follows: Level=3 and
		// Score=120.
		AndroidNativeFacade.JF_FlurryLogEventWithParams("Level End", 2, new String[] {"Level", "3", "Score", "120"});
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			logged.add(item.msg);
		assertEquals(Arrays.asList("event Level Start", "event Shop {Item=Hat}", "event Level End {Score=120, Level=3}"), logged);
	}

	/**
	 * Marks the product as bought, so the next request or restore for it succeeds; an unrecorded
	 * one fails, as product 1 does below.
	 */
	void pay(String sku) {
		IabHelper.recordPurchase(game, sku);
	}

	@Test
	public void shopListsBuysAndRestores() {
		start();
		AndroidNativeFacade.IAP_RequestProductData();
		assertEquals("Foxfire Shop", UnityPlayer.messages.get(0)[0]);
		// Each entry is name|price|index|amount, ended by a semicolon; the index is what
		// IAP_RequestProduct takes, so 0 buys the 1000 Foxfire pack and 4 the full unlock.
		assertEquals("PopulatePurchaseList(1000 Foxfire|$0.99|0|1000;2500 Foxfire|$1.99|1|2500;5000 Foxfire|$3.99|2|5000;10000 Foxfire|$6.99|3|10000;)", sent().get(0));
		UnityPlayer.messages.clear();
		pay(FOXFIRE1);
		AndroidNativeFacade.IAP_RequestProduct(0);
		idle();
		pay(FULL_UNLOCK);
		AndroidNativeFacade.IAP_RequestProduct(4);
		idle();
		AndroidNativeFacade.IAP_RestoreData();
		idle();
		// The full unlock is answered twice, once by its purchase and once by the restore, each
		// time with the argument 2.
		assertEquals(Arrays.asList("PurchaseCompletedWithString(1000)", "PurchaseFullVersionResponse(2)", "PurchaseFullVersionResponse(2)"), sent());
	}

	@Test
	public void restoreNeedsAGoogleAccountAndANetwork() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
		start();
		pay(FULL_UNLOCK);
		AndroidNativeFacade.IAP_RestoreData();
		idle();
		// noGoogleAcct is cleared and the active network removed before the second restore;
		// neither restore sends any message.
		RocketFoxActivity.noGoogleAcct = false;
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AndroidNativeFacade.IAP_RestoreData();
		idle();
		assertEquals(new ArrayList<String>(), sent());
	}

	@Test
	public void unpaidPurchaseFailsAndAShopDialogPausesTheControllerTillItsButton() {
		start();
		// Product 1 was never recorded as paid, so the game receives -1 instead of an amount.
		AndroidNativeFacade.IAP_RequestProduct(1);
		idle();
		assertEquals(Arrays.asList("PurchaseCompletedWithString(-1)"), sent());
		// The purchase package's own dialog (T-Mobile's network error) with the game's delegate.
		IAPManagerMain.showMessage(com.zenlelor.iap.R.string.NETWORK_ERROR_TITLE, com.zenlelor.iap.R.string.NETWORK_ERROR_CONTENT, com.zenlelor.iap.R.string.BUTTON_OK);
		idle();
		// The dialog pauses the controller while it is shown (false) and resumes it once its
		// button is pressed (true).
		assertEquals("PauseMogaController(false)", sent().get(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("PauseMogaController(true)", sent().get(2));
	}
}
