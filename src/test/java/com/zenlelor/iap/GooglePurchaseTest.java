package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.zenlelor.iap.Google_v3.IabHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Google Play jobs, driven through IAPManagerMain in the order IAPManagerRF calls it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {

	static final String FOXFIRE1 = "com.vellafen.rocketfox.iapfoxfire1";
	static final String FULL_UNLOCK = "com.vellafen.rocketfox.iapfullunlock";

	Activity activity;
	final List<String> responses = new ArrayList<String>();

	@Before
	public void freshProcess() {
		// Statics start as in a new process.
		IAPManagerMain.PRODUCTS.clear();
		AppConfig.s_iapType = AppConfig.IAPType.UNDEFINED;
		AppConfig.s_bDisableMarket = false;
		IAPManager.s_bInitialised = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
	}

	@After
	public void stop() {
		IAPManagerMain.onStop();
		IAPManagerMain.onDestroy();
	}

	/** IAPManagerRF.onCreate, then IAPManagerRF.onStart. */
	void start() {
		IAPManagerMain.setResponseDelegate(new IAPManagerMain.ResponseDelegate() {
			public void setIAPList(String[] list, int size, int gameId, int mrcIndex, int fullIndex) { }
			public void setIAPPricesAndApplicationDesc(String[] prices, String desc) { }
			public void callIAPWithNetworkError() { }
			public void PurchaseResponse(String productId, int state) { responses.add(productId + "=" + state); }
			public void setPurchaseFailedText(String error) { }
			public void mogaEnabled(boolean enable) { }
		});
		IAPManagerMain.onCreate(activity);
		IAPManagerMain.Init();
		IAPManagerMain.restoreData();
		IAPManagerMain.InitProductInfos();
		IAPManagerMain.onStart(null);
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	int savedState(String productId) {
		return activity.getSharedPreferences("FMK_PREFS", Context.MODE_PRIVATE).getInt(productId, 0);
	}

	@Test
	public void initLoadsProductsWithTheirStrings() {
		start();
		List<IAPManagerMain.IAPProductData> p = IAPManagerMain.getProducts();
		assertEquals(6, p.size());
		String[] local = {"iapfoxfire1", "iapfoxfire2", "iapfoxfire3", "iapfoxfire4", "iapfullunlock", "removeads"};
		for (int i = 0; i < 6; i++) {
			assertEquals(local[i], p.get(i).localId);
			assertEquals(i >= 4, p.get(i).isMaintained);
		}
		assertEquals("1000 Foxfire", p.get(0).title);
		assertEquals("Removes the ads from the game.", p.get(5).description);
		assertEquals("$2.99", p.get(4).price);
		assertTrue(IAPManagerMain.getProductById(FULL_UNLOCK).isMaintained);
	}

	@Test
	public void unpaidPurchaseFailsWithDialog() {
		start();
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", responses.toString());
		assertEquals("Purchase Failed", dialogTitle());
		assertEquals(0, savedState(FOXFIRE1));
	}

	@Test
	public void paidFoxfireIsSavedAndConsumed() {
		start();
		IabHelper.recordPurchase(activity, FOXFIRE1);
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=2]", responses.toString());
		assertEquals("Purchase Successful", dialogTitle());
		assertEquals(1, savedState(FOXFIRE1));
		assertFalse(IabHelper.holdsPurchase(activity, FOXFIRE1));
	}

	@Test
	public void restoreReportsOnlyWhatTheStoreHolds() {
		start();
		IAPManagerMain.restoreData();
		idle();
		assertEquals("[]", responses.toString());

		IabHelper.recordPurchase(activity, FULL_UNLOCK);
		IAPManagerMain.restoreData();
		idle();
		assertEquals("[" + FULL_UNLOCK + "=2]", responses.toString());
		assertEquals(1, savedState(FULL_UNLOCK));
		assertTrue(IabHelper.holdsPurchase(activity, FULL_UNLOCK));
	}

	@Test
	public void paidPurchaseThroughV2Service() {
		IAPManager.SetupAppConfig(new String[] {"iap.type", "use.system.alert", "debug", "use.deprecated.google_v2"},
				new String[] {"GOOGLE", "true", "false", "true"});
		start();
		responses.clear();
		BillingService.recordPurchase(activity, FOXFIRE1);
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=2]", responses.toString());
		assertEquals(1, savedState(FOXFIRE1));
	}

	@Test
	public void noNetworkFailsWithNetworkDialog() {
		start();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", responses.toString());
		assertEquals("Network Error", dialogTitle());
	}

	@Test
	public void activityRecreatedInTheSameProcessStartsAgain() {
		start();
		stop();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		start();
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", responses.toString());
	}
}
