/*
 * Tests the game's in-store promotion through broadcasts and
 * AndroidNativeFacade.BN_CheckoutPromotion. A session-state broadcast with state 1, or a Wi-Fi
 * connection in a test build, makes the next checkout return 1 and show the reward dialog. Later
 * checkouts in the same session return 0. Each helper idles the main looper so receivers and
 * dialogs have run before the assertions.
 */
package com.cynoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.vellafen.rocketfox.AndroidNativeFacade;
import com.vellafen.rocketfox.R;
import com.vellafen.rocketfox.RocketFoxActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InStorePromotionTest {

	/**
	 * The application context sends the broadcasts and gives the connectivity service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private ActivityController<RocketFoxActivity> run;

	private RocketFoxActivity startGame() {
		run = Robolectric.buildActivity(RocketFoxActivity.class).setup();
		return run.get();
	}

	/**
	 * The state goes in the EXTRA_BN_INSTORE_SESSION_STATE extra; 1 starts a promotion in these
	 * tests and 0 does not.
	 */
	private void session(int state) {
		app.sendBroadcast(new Intent("com.nook.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE")
				.putExtra("EXTRA_BN_INSTORE_SESSION_STATE", state));
		// Broadcasts are delivered on the main looper, so idling runs the receiver before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int checkout() {
		// Clearing the dialog record means getShownDialogs afterwards holds only what this
		// checkout opened.
		ShadowDialog.reset();
		int res = AndroidNativeFacade.BN_CheckoutPromotion();
		shadowOf(Looper.getMainLooper()).idle();
		return res;
	}

	@After
	public void tearDown() {
		// The test-build flag is static, so it is reset for the next test.
		RocketFoxActivity.bninstoretest = false;
		run.pause().stop().destroy();
	}

	@Test
	public void sessionStartGrantsTheRewardOnce() {
		RocketFoxActivity game = startGame();
		session(1);
		assertEquals(1, checkout());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(game.getString(R.string.BN_INSTORE_REWARD_MESSAGE), shadowOf(dialog).getMessage().toString());
		assertEquals(game.getString(R.string.BUTTON_OK), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The reward is granted once: the second checkout returns 0 and opens no dialog.
		assertEquals(0, checkout());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void noPromotionWithoutASessionStart() {
		startGame();
		assertEquals(0, checkout());
		// A state-0 broadcast does not start a promotion.
		session(0);
		assertEquals(0, checkout());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void wifiConnectionOpensThePromotionInATestBuild() {
		// Set before the activity is built, so that this game runs as a test build.
		RocketFoxActivity.bninstoretest = true;
		startGame();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports a connected Wi-Fi network, and the connectivity broadcast then lets
		// the game react to it.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, checkout());
	}
}
