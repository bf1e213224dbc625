/*
 * Tests the T-Mobile path of IAPManagerMain against a PurchasePortal fake created for each test.
 * Setup offers game 7 and builds a Game activity with phone permissions and a line number. It also
 * resets the static verify state, installs a delegate that logs callbacks into calls, runs init
 * with subscription index 5, and prices the six products. Tests drive pricing, charges the portal
 * accepts or declines per phone and product, the outcome overlay inside the game layout, and
 * restoreData's verify screen. Whether TMobileStartGameUpdate turns true shows if the game may
 * start, and stopping the portal makes it unreachable.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tmobile.portal.PurchasePortal;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class TMobileIAPTest {
	/**
	 * The line number set on the telephony shadow. Portal charges and ownership in these tests are
	 * keyed by it.
	 */
	static final String PHONE = "15550100001";
	static final String GAME = "Rocket Fox for T-Mobile";
	static final String FULL = "com.vellafen.rocketfox.iapfullunlock";
	static final String SUB = "com.vellafen.rocketfox.removeads";
	static final String FIRE = "com.vellafen.rocketfox.iapfoxfire1";

	/** The game's activity; while Init reads the settings, they name a T-Mobile build: game 7, product 4 the full game, product mrc the monthly subscription. */
	public static class Game extends Activity {
		Resources res;
		/**
		 * True only around Init, so the settings override applies to that call alone.
		 */
		boolean init;
		/**
		 * The value written to tmobile.mrc.index; one test uses "-1" for a build without a
		 * subscription product.
		 */
		String mrc;

		@Override
		public Resources getResources() {
			final Resources r = super.getResources();
			if (!init)
				return r;
			if (res == null)
				res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public XmlResourceParser getXml(int id) {
						if (id == R.xml.iap_type)
							return xml("<iap type=\"TMOBILE\" />");
						if (id == R.xml.iap_settings)
							return xml("<settings><entry key=\"tmobile.gameid\" value=\"7\" /><entry key=\"tmobile.mrc.index\" value=\"" + mrc + "\" />"
									+ "<entry key=\"tmobile.fullgame.index\" value=\"4\" /></settings>");
						// Other ids go to the base resources r.
						return r.getXml(id);
					}
				};
			return res;
		}
	}

	/**
	 * Wraps text in a pull parser presented as an XmlResourceParser. close returns null and every
	 * other call goes to the parser.
	 */
	static XmlResourceParser xml(String text) {
		final XmlPullParser p = Xml.newPullParser();
		try {
			p.setInput(new StringReader(text));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(), new Class<?>[] { XmlResourceParser.class },
				(o, m, a) -> m.getName().equals("close") ? null : m.invoke(p, a));
	}

	PurchasePortal portal;
	Game game;
	RelativeLayout layout;
	final List<String> calls = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		portal = new PurchasePortal(80);
		// Game id 7 matches tmobile.gameid, and GAME is the description the tests expect back.
		portal.offer(7, GAME);
		game = Robolectric.buildActivity(Game.class).setup().get();
		// Grants both phone permissions and sets the line number to PHONE.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf(game.getSystemService(TelephonyManager.class)).setLine1Number(PHONE);
		layout = new RelativeLayout(game);
		game.setContentView(layout);
		// Static flags left by an earlier test are cleared: the start flag is set false, the
		// verify state returns to STATE_VERIFY and no verify activity is kept.
		IAPManagerMain.m_bTMobileStartGameUpdate = false;
		VerifyScreenActivityGame.m_nState = VerifyScreenActivityGame.STATE_VERIFY;
		TMobileIAPActivityGame.verifyActivity = null;
		IAPManagerMain.setResponseDelegate(new IAPManagerMain.ResponseDelegate() {
			public void setIAPList(String[] ids, int len, int gameId, int mrc, int full) {}
			public void setIAPPricesAndApplicationDesc(String[] prices, String desc) {
				calls.add("prices " + Arrays.toString(prices) + " " + desc);
			}
			public void callIAPWithNetworkError() {
				calls.add("network error");
			}
			public void PurchaseResponse(String id, int state) {
				// Keeps only the last id segment, so "com.vellafen.rocketfox.iapfullunlock" with
				// state 2 is logged as "iapfullunlock 2".
				calls.add(id.substring(id.lastIndexOf('.') + 1) + " " + state);
			}
			public void setPurchaseFailedText(String error) {
				calls.add("failed: " + error);
			}
			public void mogaEnabled(boolean enable) {}
		});
		init("5");
		// Uses the ids that getIAPList holds after init. Product i is priced "(i+1).99", so index
		// 0 is 1.99 and index 5 is 6.99.
		for (int i = 0; i < 6; i++)
			portal.price(IAPManagerMain.getIAPList()[i], (i + 1) + ".99");
	}

	/** The game's start, as far as purchases go. */
	void init(String mrc) {
		IAPManagerMain.onCreate(game);
		// mrc is set before init turns true, so the settings read during Init carry it; onCreate
		// and onStart see the real resources.
		game.mrc = mrc;
		game.init = true;
		IAPManagerMain.Init();
		game.init = false;
		IAPManagerMain.onStart(layout);
	}

	@After
	public void stop() {
		portal.stop();
		IAPManagerMain.onDestroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pricesAndDescriptionReachTheGame() {
		IAPManagerMain.GetPricingInfo();
		IAPManagerMain.GetAllTMobileInfo();
		IAPManagerMain.GetTMobileGameDescription();
		idle();
		String prices = "[1.99, 2.99, 3.99, 4.99, 5.99, 6.99]";
		// Expects GetPricingInfo to send prices with a null description, GetAllTMobileInfo to send
		// prices and GAME, and GetTMobileGameDescription to send GAME with null prices.
		assertEquals(Arrays.asList("prices " + prices + " null", "prices " + prices + " " + GAME, "prices null " + GAME), calls);
	}

	@Test
	public void withoutSubscriptionProductPricingAndRestoreWork() {
		// Destroys the manager started with index 5 and starts again with "-1".
		IAPManagerMain.onDestroy();
		init("-1");
		IAPManagerMain.GetAllTMobileInfo();
		idle();
		assertEquals("prices [1.99, 2.99, 3.99, 4.99, 5.99, 6.99] " + GAME, calls.get(0));
		portal.own(PHONE, FULL);
		IAPManagerMain.restoreData();
		// These are asserted without idling, so restoreData delivers them before it returns. The
		// owned full game reports 2 and every other product reports 3.
		assertEquals(Arrays.asList("iapfoxfire1 3", "iapfoxfire2 3", "iapfoxfire3 3", "iapfoxfire4 3", "iapfullunlock 2", "removeads 3"),
				calls.subList(1, calls.size()));
		assertTrue(IAPManagerMain.TMobileStartGameUpdate());
	}

	@Test
	public void purchaseFailsUnlessTheCarrierCharges() {
		IAPManagerMain.GetPricingInfo();
		idle();
		calls.clear();
		IAPManagerMain.RequestProduct(FULL);
		idle();
		// The first request had no accepted charge, so it logged the decline text and then state
		// 1. Each accepted charge then reports 2.
		portal.acceptCharge(PHONE, FULL);
		IAPManagerMain.RequestProduct(FULL);
		portal.acceptCharge(PHONE, SUB);
		IAPManagerMain.RequestProduct(SUB);
		idle();
		assertEquals(Arrays.asList("failed: Charge declined", "iapfullunlock 1", "iapfullunlock 2", "removeads 2"), calls);
		SharedPreferences saved = game.getSharedPreferences("FMK_PREFS", 0);
		// The full-game purchase sets FMK_FULL_OTP and FMK_FULL_MRC_GRACE_RUN to 3, and both
		// products are saved as 1.
		assertTrue(saved.getBoolean("FMK_FULL_OTP", false));
		assertEquals(3, saved.getInt("FMK_FULL_MRC_GRACE_RUN", -1));
		assertEquals(1, saved.getInt(FULL, 0));
		assertEquals(1, saved.getInt(SUB, 0));
		// Owning other products charges nothing for the first one.
		calls.clear();
		IAPManagerMain.RequestProduct(FIRE);
		idle();
		// FIRE has no accepted charge, so it is declined even though FULL and SUB are owned.
		assertEquals(Arrays.asList("failed: Charge declined", "iapfoxfire1 1"), calls);
	}

	@Test
	public void overlayInTheGameLayoutShowsTheOutcomeUntilOk() {
		IAPManagerMain.GetPricingInfo();
		idle();
		// System screens are enabled only inside this try, and the finally block turns them off
		// again for the other tests.
		TMobileIAPActivityGame.DISABLE_SYSTEM_SCREENS = false;
		try {
			IAPManagerMain.RequestProduct(FULL);
			idle();
			ViewGroup overlay = (ViewGroup) layout.getChildAt(0);
			// The overlay is the layout's first child. Its first child shows the title and error
			// joined with no space, and its third child is the button that removes the overlay.
			assertEquals("Purchase failed!Charge declined", ((TextView) overlay.getChildAt(0)).getText().toString());
			overlay.getChildAt(2).performClick();
			idle();
			assertEquals(0, layout.getChildCount());
		} finally {
			TMobileIAPActivityGame.DISABLE_SYSTEM_SCREENS = true;
		}
	}

	@Test
	public void purchaseWithThePortalDownReportsTheNetworkError() {
		IAPManagerMain.GetPricingInfo();
		idle();
		calls.clear();
		portal.stop();
		IAPManagerMain.RequestProduct(FIRE);
		idle();
		// With the portal stopped, the request logs the network error and then state 1.
		assertEquals(Arrays.asList("network error", "iapfoxfire1 1"), calls);
	}

	/** restoreData, as the game calls it, and the verify screen it opens. */
	VerifyScreenActivityGame openVerifyScreen() throws Exception {
		IAPManagerMain.restoreData();
		// Polls up to 100 times at 50 ms, about 5 s, for a started activity. If none appears, next
		// fails.
		for (int i = 0; i < 100 && shadowOf(game).peekNextStartedActivity() == null; i++)
			Thread.sleep(50);
		return next(game);
	}

	static VerifyScreenActivityGame next(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		// Asserts that the started activity is the verify screen, then builds it from the same
		// intent.
		assertEquals(VerifyScreenActivityGame.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(VerifyScreenActivityGame.class, started).setup().get();
	}

	@Test
	public void subscriptionCheckLetsTheGameStartAndReportsTheSubscription() throws Exception {
		// The flag starts false, and a check with nothing owned still finishes and sets it true.
		// With SUB owned the second check also finishes, so removeads is reported as 3 and then 2.
		assertFalse(IAPManagerMain.TMobileStartGameUpdate());
		assertTrue(openVerifyScreen().isFinishing());
		assertTrue(IAPManagerMain.TMobileStartGameUpdate());
		portal.own(PHONE, SUB);
		// The flag stays true once set, so it is cleared by hand before each new check.
		IAPManagerMain.m_bTMobileStartGameUpdate = false;
		assertTrue(openVerifyScreen().isFinishing());
		assertTrue(IAPManagerMain.TMobileStartGameUpdate());
		assertEquals(Arrays.asList("removeads 3", "removeads 2"), calls.stream().filter(c -> c.startsWith("removeads")).collect(Collectors.toList()));
	}

	@Test
	public void withThePortalDownRetryChecksAgainAndDemoStartsTheGame() throws Exception {
		portal.stop();
		// With the portal down, the verify screen starts another showing the retry text, and the
		// game may not start yet.
		VerifyScreenActivityGame retry = next(openVerifyScreen());
		assertEquals(VerifyScreenActivityGame.m_pRetryString, ((TextView) retry.findViewById(R.id.retry_text)).getText().toString());
		assertFalse(IAPManagerMain.TMobileStartGameUpdate());
		retry.findViewById(R.id.retry_button).performClick();
		// Retry passes through two more screens and logs a second network error.
		retry = next(next(retry));
		assertEquals(2, calls.stream().filter("network error"::equals).count());
		// Exit finishes the retry screen, lets the game start and reports removeads as 4.
		retry.findViewById(R.id.exit_button).performClick();
		assertTrue(retry.isFinishing());
		assertTrue(IAPManagerMain.TMobileStartGameUpdate());
		assertEquals("removeads 4", calls.get(calls.size() - 1));
	}

	@Test
	public void withThePortalDownGraceRunsRunOut() throws Exception {
		portal.own(PHONE, SUB);
		// A successful check with SUB owned comes before the outage. After it, three checks still
		// finish and the fourth opens the retry screen with the flag left false.
		openVerifyScreen();
		portal.stop();
		for (int run = 0; run < 3; run++) {
			IAPManagerMain.m_bTMobileStartGameUpdate = false;
			assertTrue(openVerifyScreen().isFinishing());
			assertTrue(IAPManagerMain.TMobileStartGameUpdate());
		}
		IAPManagerMain.m_bTMobileStartGameUpdate = false;
		next(openVerifyScreen());
		assertFalse(IAPManagerMain.TMobileStartGameUpdate());
	}

	@Test
	public void withThePortalDownTheFullGameStarts() throws Exception {
		portal.own(PHONE, FULL);
		// After one check with FULL owned, a check during the outage still lets the game start.
		openVerifyScreen();
		portal.stop();
		IAPManagerMain.m_bTMobileStartGameUpdate = false;
		assertTrue(openVerifyScreen().isFinishing());
		assertTrue(IAPManagerMain.TMobileStartGameUpdate());
	}
}
