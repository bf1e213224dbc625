/*
 * Runs the GameStick and Nokia X paths of IAPManager through startManager, with both backends
 * faked by StoreService under the keys "gamestick" and "nokiax". Because of this, one purchase
 * scenario serves both stores, and only the store name and the preferences file differ between
 * them.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;

import com.zenlelor.iap.store.StoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GameStick jobs through IAPManager, and a Nokia X purchase: both backends share StoreIAPActivity. */
@RunWith(RobolectricTestRunner.class)
public class GamestickNokiaStoreTest extends StoreTestBase {

	void record(String store, String productId) {
		// Any store name other than GAMESTICK maps to "nokiax".
		StoreService.recordPurchase(activity, store.equals("GAMESTICK") ? "gamestick" : "nokiax", productId);
	}

	@Test
	public void gamestickGetsPrices() {
		StoreService.putProduct(activity, "gamestick", FOXFIRE1, "0,89 €", "EUR");
		startManager("GAMESTICK");
		// Although the store price was put before start, the list delivered at start still shows
		// $0.99 for FOXFIRE1 and appDesc is a single space. Only GetPricingInfo replaces it with
		// "0,89 €" and sets the currency to EUR.
		assertEquals("[$0.99, $1.99, $3.99, $6.99, $2.99, $0.99]", prices.toString());
		assertEquals(" ", appDesc);
		prices.clear();
		IAPManager.GetPricingInfo();
		assertEquals("[0,89 €, $1.99, $3.99, $6.99, $2.99, $0.99]", prices.toString());
		assertEquals("EUR", IAPManager.GetMarketCurrency());
	}

	void purchaseIsBoughtOnlyWhenPaid(String store, String prefs) {
		startManager(store);
		// Discards the responses from start, so the asserts below see only the requests.
		took();
		IAPManager.RequestProduct(FOXFIRE1, "");
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", took());

		record(store, FOXFIRE1);
		record(store, FULL_UNLOCK);
		IAPManager.RequestProduct(FOXFIRE1, "");
		idle();
		IAPManager.RequestProduct(FOXFIRE1, "");
		idle();
		IAPManager.RequestProduct(FULL_UNLOCK, "");
		idle();
		// The consumable is consumed once bought; the full game is kept.
		assertEquals("[" + FOXFIRE1 + "=2, " + FOXFIRE1 + "=1, " + FULL_UNLOCK + "=2]", took());
		// The kept product is saved as 1 in the store's own preferences file, not in FMK_PREFS.
		assertEquals(1, saved(prefs, FULL_UNLOCK));
	}

	@Test
	public void gamestickRestoreReportsTheProductsHeld() {
		startManager("GAMESTICK");
		took();
		IAPManager.RestorePurchases();
		idle();
		assertEquals("[]", took());

		record("GAMESTICK", REMOVE_ADS);
		IAPManager.RestorePurchases();
		idle();
		// A restored product reports state 7, where a purchase reports 2.
		assertEquals("[" + REMOVE_ADS + "=7]", took());
		assertEquals(1, saved("IAP_GAMESTICK", REMOVE_ADS));
	}

	@Test
	public void gamestickPurchaseIsBoughtOnlyWhenPaid() {
		purchaseIsBoughtOnlyWhenPaid("GAMESTICK", "IAP_GAMESTICK");
	}

	@Test
	public void nokiaPurchaseIsBoughtOnlyWhenPaid() {
		purchaseIsBoughtOnlyWhenPaid("NOKIA_X", "IAP_NOKIAX");
	}
}
