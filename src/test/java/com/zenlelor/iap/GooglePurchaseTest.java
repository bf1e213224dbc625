/*
 * Tests the Google Play path of IAPManagerMain against fakes for IabHelper and the older
 * BillingService. A Google account is added before each test. Each test then requests or restores,
 * idles, and checks the responses, the title of the latest alert dialog, the FMK_PREFS count and
 * whether the fake store still holds the purchase. The last test stops the managers and builds a
 * new activity to check that startup works again while the static state persists.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.android.vending.billing.BillingService;
import com.zenlelor.iap.Google_v3.IabHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Google Play jobs, driven through IAPManagerMain in the order IAPManagerRF calls it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest extends StoreTestBase {

	@Before
	public void googleAccount() {
		// Every test starts with exactly one "com.google" account on the device.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
	}

	/** IAPManagerRF.onCreate, then IAPManagerRF.onStart, on the shipped (GOOGLE) build. */
	void start() {
		// Passing null leaves StoreActivity on its base resources, so iap_type comes from the
		// build's own resource.
		startMain(null);
	}

	String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null if no dialog has been shown. Otherwise it returns the title of the most
		// recent one, which may have been left by an earlier step of the same test.
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	int savedState(String productId) {
		return saved("FMK_PREFS", productId);
	}

	@Test
	public void initLoadsProductsWithTheirStrings() {
		start();
		List<IAPManagerMain.IAPProductData> p = IAPManagerMain.getProducts();
		assertEquals(6, p.size());
		String[] local = {"iapfoxfire1", "iapfoxfire2", "iapfoxfire3", "iapfoxfire4", "iapfullunlock", "removeads"};
		for (int i = 0; i < 6; i++) {
			assertEquals(local[i], p.get(i).localId);
			// Only indexes 4 and 5, the full unlock and remove ads, are maintained.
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
		// responses is read without clearing because start reports nothing on this path.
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
		// The Google path saves 1 where the Amazon path saves 2, and holdsPurchase being false
		// shows the consumable was consumed.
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
		// The entitlement is still held after the restore.
		assertTrue(IabHelper.holdsPurchase(activity, FULL_UNLOCK));
	}

	@Test
	public void paidPurchaseThroughV2Service() {
		// The fourth value, "true", selects the deprecated v2 BillingService. It is set before
		// start runs.
		IAPManager.SetupAppConfig(new String[] {"iap.type", "use.system.alert", "debug", "use.deprecated.google_v2"},
				new String[] {"GOOGLE", "true", "false", "true"});
		start();
		// Drops anything start reported, so only the purchase response is compared.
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
		// Clearing both network types leaves no connection, so the request reports 1 and shows the
		// network dialog.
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
		// A new activity replaces the stopped one, while the managers' static state remains in
		// this class loader.
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		start();
		assertEquals(6, IAPManagerMain.getIAPList().length);
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", responses.toString());
	}
}
