/*
 * Tests the Samsung path twice: IAPManagerMain with iap_type SAMSUNG against the Plasma fake, and
 * IAPManager against the SamsungIapHelper fake. The helper tests first install a package named
 * com.sec.android.iap and pass one extra config key. Each test puts items or records purchases,
 * requests or restores, idles, and checks the responses and the saved count in FMK_PREFS or
 * IAP_SAMSUNG.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.samsungapps.plasma.Plasma;
import com.zenlelor.iap.samsung.helper.SamsungIapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Samsung jobs: Plasma through IAPManagerMain (a SAMSUNG build), the IAP helper through IAPManager. */
@RunWith(RobolectricTestRunner.class)
public class SamsungStoreTest extends StoreTestBase {

	@Test
	public void plasmaGetsItemInformationAndPrices() {
		Plasma.putItem(activity, FOXFIRE1, "1000 Foxfire", "Foxfire pack", 0.99, "$");
		startMain("SAMSUNG");
		IAPManagerMain.GetPricingInfo();
		// The price arrives as "0.99", without the "$" given to putItem, and only FOXFIRE1 has
		// one.
		assertEquals("[0.99, null, null, null, null, null]", prices.toString());
		assertEquals("Foxfire pack", IAPManagerMain.getProductById(FOXFIRE1).description);
	}

	@Test
	public void plasmaPurchaseIsBoughtOnlyWhenPaidAndVerified() {
		startMain("SAMSUNG");
		took();
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", took());

		// A purchase recorded with false reports 1 and saves nothing, just like an unpaid request.
		Plasma.recordPurchase(activity, FOXFIRE1, false);
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", took());
		assertEquals(0, saved("FMK_PREFS", FOXFIRE1));

		Plasma.recordPurchase(activity, FOXFIRE1);
		IAPManagerMain.RequestProduct(FOXFIRE1);
		idle();
		assertEquals("[" + FOXFIRE1 + "=2]", took());
		assertEquals(2, saved("FMK_PREFS", FOXFIRE1));
		// Restore, as IAP_RestoreData asks for it, does not grant the consumable again.
		IAPManagerMain.restoreData();
		// After the paid purchase, restoreData followed by checkProductsState reports FOXFIRE1 as
		// 3 first.
		IAPManagerMain.checkProductsState();
		idle();
		assertTrue(took().startsWith("[" + FOXFIRE1 + "=3, "));
	}

	@Test
	public void plasmaRestoreReportsTheMaintainedProductsHeld() {
		startMain("SAMSUNG");
		// With nothing held, start reports both maintained products with state 3.
		assertEquals("[" + FULL_UNLOCK + "=3, " + REMOVE_ADS + "=3]", took());

		Plasma.recordPurchase(activity, FULL_UNLOCK);
		IAPManagerMain.restoreData();
		idle();
		// Once held, FULL_UNLOCK is reported as 2 and saved as 1, while REMOVE_ADS stays at 3.
		assertEquals("[" + FULL_UNLOCK + "=2, " + REMOVE_ADS + "=3]", took());
		assertEquals(1, saved("FMK_PREFS", FULL_UNLOCK));
	}

	/** IAPManager on a device with the Samsung IAP service installed. */
	void startHelper() {
		PackageInfo iap = new PackageInfo();
		iap.packageName = "com.sec.android.iap";
		shadowOf(activity.getPackageManager()).installPackage(iap);
		// The group id is passed as the one extra key and value that startManager accepts.
		startManager("SAMSUNG", "samsung.item.groupId", "100000030079");
	}

	@Test
	public void helperGetsItemListAndPrices() {
		SamsungIapHelper.putItem(activity, FULL_UNLOCK, "Full game", "Unlocks the game", 2.99, "USD");
		startHelper();
		// The helper path gives empty strings, not null, for unpriced products.
		assertEquals("[, , , , 2.99, ]", prices.toString());
		assertEquals("USD", IAPManager.GetMarketCurrency());
	}

	@Test
	public void helperPurchaseIsBoughtOnlyWhenPaid() {
		startHelper();
		IAPManager.RequestProduct(FOXFIRE1, "");
		idle();
		assertEquals("[" + FOXFIRE1 + "=1]", took());
		assertEquals(0, saved("IAP_SAMSUNG", FOXFIRE1));

		SamsungIapHelper.recordPurchase(activity, FOXFIRE1);
		IAPManager.RequestProduct(FOXFIRE1, "");
		idle();
		assertEquals("[" + FOXFIRE1 + "=2]", took());
		assertEquals(1, saved("IAP_SAMSUNG", FOXFIRE1));
	}

	@Test
	public void helperRestoreReportsTheMaintainedProductsHeld() {
		startHelper();
		SamsungIapHelper.recordPurchase(activity, REMOVE_ADS);
		IAPManager.RestorePurchases();
		idle();
		// Restoring through the helper reports the held REMOVE_ADS as 7 and the unheld FULL_UNLOCK
		// as 3.
		assertEquals("[" + FULL_UNLOCK + "=3, " + REMOVE_ADS + "=7]", took());
		assertEquals(1, saved("IAP_SAMSUNG", REMOVE_ADS));
	}
}
