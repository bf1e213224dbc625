package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;


import com.zenlelor.iap.store.StoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GameStick and Nokia X jobs through IAPManager; both backends answer alike. */
@RunWith(RobolectricTestRunner.class)
public class GamestickNokiaStoreTest extends StoreTestBase {

	void record(String store, String productId) {
		StoreService.recordPurchase(activity, store.equals("GAMESTICK") ? "gamestick" : "nokiax", productId);
	}

	void pricesArrive(String store) {
		StoreService.putProduct(activity, store.equals("GAMESTICK") ? "gamestick" : "nokiax", FOXFIRE1, "0,89 €", "EUR");
		startManager(store);
		assertEquals("[$0.99, $1.99, $3.99, $6.99, $2.99, $0.99]", prices.toString());
		prices.clear();
		IAPManager.GetPricingInfo();
		assertEquals("[0,89 €, $1.99, $3.99, $6.99, $2.99, $0.99]", prices.toString());
		assertEquals("EUR", IAPManager.GetMarketCurrency());
	}

	void purchaseIsBoughtOnlyWhenPaid(String store, String prefs) {
		startManager(store);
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
		assertEquals(1, saved(prefs, FULL_UNLOCK));
	}

	void restoreReportsTheProductsHeld(String store, String prefs) {
		startManager(store);
		took();
		IAPManager.RestorePurchases();
		idle();
		assertEquals("[]", took());

		record(store, REMOVE_ADS);
		IAPManager.RestorePurchases();
		idle();
		assertEquals("[" + REMOVE_ADS + "=7]", took());
		assertEquals(1, saved(prefs, REMOVE_ADS));
	}

	@Test
	public void gamestickGetsPrices() {
		pricesArrive("GAMESTICK");
	}

	@Test
	public void gamestickPurchaseIsBoughtOnlyWhenPaid() {
		purchaseIsBoughtOnlyWhenPaid("GAMESTICK", "IAP_GAMESTICK");
	}

	@Test
	public void gamestickRestoreReportsTheProductsHeld() {
		restoreReportsTheProductsHeld("GAMESTICK", "IAP_GAMESTICK");
	}

	@Test
	public void nokiaGetsPrices() {
		pricesArrive("NOKIA_X");
	}

	@Test
	public void nokiaPurchaseIsBoughtOnlyWhenPaid() {
		purchaseIsBoughtOnlyWhenPaid("NOKIA_X", "IAP_NOKIAX");
	}

	@Test
	public void nokiaRestoreReportsTheProductsHeld() {
		restoreReportsTheProductsHeld("NOKIA_X", "IAP_NOKIAX");
	}
}
