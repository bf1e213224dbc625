/*
 * Checks the Amazon path of both purchase managers against a PurchasingManager fake whose
 * catalogue and purchases are set per test. IAPManagerMain is started through startMain with
 * iap_type AMAZON, and IAPManager through startManager. Each test records purchases, makes a
 * request or restore, idles so the job completes, then reads the responses with took and the saved
 * count from FMK_PREFS.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Amazon jobs, through IAPManagerMain (an AMAZON build) and through IAPManager. */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest extends StoreTestBase {

	/**
	 * Only FOXFIRE1 and FULL_UNLOCK are priced, so the six-entry price list has values at indexes
	 * 0 and 4 and null everywhere else.
	 */
	void catalogue() {
		PurchasingManager.putItem(activity, FOXFIRE1, Item.ItemType.CONSUMABLE, "$0.99", "1000 Foxfire", "Foxfire pack");
		PurchasingManager.putItem(activity, FULL_UNLOCK, Item.ItemType.ENTITLED, "$2.99", "Full game", "Unlocks the game");
	}

	@Test
	public void mainGetsItemDataAndPrices() {
		catalogue();
		startMain("AMAZON");
		IAPManagerMain.GetPricingInfo();
		assertEquals("[$0.99, null, null, null, $2.99, null]", prices.toString());
		assertEquals("Full game", IAPManagerMain.getProductById(FULL_UNLOCK).title);
	}

	@Test
	public void mainPurchaseIsFailedUnlessPaid() {
		startMain("AMAZON");
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		// Without a recorded purchase the request reports state 1 and saves nothing. Once the
		// purchase is recorded, the same request reports 2 and saves 2 under the product id.
		assertEquals("[" + FOXFIRE1 + "=1]", took());
		assertEquals(0, saved("FMK_PREFS", FOXFIRE1));

		PurchasingManager.recordPurchase(activity, FOXFIRE1, Item.ItemType.CONSUMABLE);
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=2]", took());
		assertEquals(2, saved("FMK_PREFS", FOXFIRE1));
	}

	@Test
	public void mainRestoreReportsOnlyEntitlementsHeld() {
		startMain("AMAZON");
		// With nothing recorded, the restore that startMain runs reports nothing.
		assertEquals("[]", took());

		PurchasingManager.recordPurchase(activity, FOXFIRE1, Item.ItemType.CONSUMABLE);
		PurchasingManager.recordPurchase(activity, FULL_UNLOCK, Item.ItemType.ENTITLED);
		IAPManagerMain.restoreData();
		idle();
		// FOXFIRE1 is recorded too but is not reported. Only the entitled FULL_UNLOCK comes back,
		// with state 2, and it is saved as 1.
		assertEquals("[" + FULL_UNLOCK + "=2]", took());
		assertEquals(1, saved("FMK_PREFS", FULL_UNLOCK));
	}

	@Test
	public void mainUpdatesStartAtTheUsersOffsetAndReportRevokedSkus() {
		startMain("AMAZON");
		PurchasingManager.recordPurchase(activity, REMOVE_ADS, Item.ItemType.ENTITLED);
		PurchasingManager.recordPurchase(activity, FULL_UNLOCK, Item.ItemType.ENTITLED);
		// With offset "1" stored for the sandbox user, the restore reports only FULL_UNLOCK and
		// not REMOVE_ADS, which was recorded before it.
		activity.getSharedPreferences("sandbox-user", Context.MODE_PRIVATE).edit().putString("offset", "1").commit();
		IAPManagerMain.restoreData();
		idle();
		assertEquals("[" + FULL_UNLOCK + "=2]", took());

		PurchasingManager.revokePurchase(activity, FULL_UNLOCK);
		IAPManagerMain.restoreData();
		idle();
		// After revocation the restore reports FULL_UNLOCK with state 3, and its saved value drops
		// to 0.
		assertEquals("[" + FULL_UNLOCK + "=3]", took());
		assertEquals(0, saved("FMK_PREFS", FULL_UNLOCK));
	}

	@Test
	public void managerGetsPricesAndReportsPurchases() {
		catalogue();
		PurchasingManager.recordPurchase(activity, FULL_UNLOCK, Item.ItemType.ENTITLED);
		startManager("AMAZON");
		// A purchase recorded before startManager is reported during start itself, before any
		// explicit restore.
		assertEquals("[" + FULL_UNLOCK + "=2]", took());
		IAPManager.GetPricingInfo();
		assertEquals("[$0.99, null, null, null, $2.99, null]", prices.toString());
		assertEquals("1000 Foxfire", IAPManager.getProductById(FOXFIRE1).title);

		// The second argument of IAPManager.RequestProduct is passed as an empty string.
		IAPManager.RequestProduct(FOXFIRE1, "");
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", took());

		PurchasingManager.recordPurchase(activity, FOXFIRE1, Item.ItemType.CONSUMABLE);
		IAPManager.RequestProduct(FOXFIRE1, "");
		idle();
		assertEquals("[" + FOXFIRE1 + "=2]", took());
		assertEquals(2, saved("FMK_PREFS", FOXFIRE1));
	}
}
