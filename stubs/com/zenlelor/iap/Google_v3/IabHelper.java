// Stand-in for the IAB v3 helper (com.zenlelor.iap.Google_v3) over the Google Play billing service,
// which can't be had here. The store's purchases are kept in the app's preferences file
// "iab_standin": nothing is bought unless a test records a purchase with recordPurchase. A purchase
// flow for a sku with no recorded purchase fails; the store holds no catalogue, so product details
// carry no price. Every answer goes to the caller's listener, posted on the given Handler.
package com.zenlelor.iap.Google_v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final String STORE_PREFS = "iab_standin";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final Handler mHandler;

	public IabHelper(Context ctx, Handler handler, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	/** Records, as the store would after a payment, that the user has bought sku. */
	public static void recordPurchase(Context ctx, String sku)
	{
		store(ctx).edit().putString(sku, purchaseJson(ctx, sku)).commit();
	}

	/** Whether the store still holds an unconsumed purchase of sku. */
	public static boolean holdsPurchase(Context ctx, String sku)
	{
		return store(ctx).contains(sku);
	}

	private static SharedPreferences store(Context ctx)
	{
		return ctx.getApplicationContext().getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
	}

	private static String purchaseJson(Context ctx, String sku)
	{
		return "{\"packageName\":\"" + ctx.getPackageName() + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}";
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose()
	{
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = new Inventory();
		for (java.util.Map.Entry<String, ?> e : store(mContext).getAll().entrySet())
			inv.addPurchase(new Purchase(e.getKey(), (String) e.getValue()));
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void getProductsDetailsAsync(String[] skus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = new Inventory();
		for (String sku : skus)
			inv.addSkuDetails(sku, new SkuDetails(null));
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
	{
		String json = store(mContext).getString(sku, null);
		final Purchase purchase = new Purchase(sku, json);
		post(new Runnable() {
			public void run() {
				if (purchase.getOriginalJson() != null)
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				else
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase of " + sku + " not paid"), purchase);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		store(mContext).edit().remove(purchase.getSku()).commit();
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	private void post(Runnable r)
	{
		mHandler.post(r);
	}
}
