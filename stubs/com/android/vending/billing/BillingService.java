// Stand-in for the Google Play billing v2 service (com.android.vending.billing), which can't be had here.
// The store's purchases are kept in the app's preferences file "billing_standin": nothing is bought
// unless a test records a purchase with recordPurchase. A purchase request for an item with no
// recorded purchase is answered RESULT_ERROR; a recorded one is answered RESULT_OK and then
// PURCHASED, and written to the PurchaseDatabase. Answers go through ResponseHandler.
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;

public class BillingService
{
	private static final String STORE_PREFS = "billing_standin";

	private Context mContext;

	public class RequestPurchase
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public class RestoreTransactions
	{
	}

	/** Records, as the store would after a payment, that the user has bought productId. */
	public static void recordPurchase(Context ctx, String productId)
	{
		store(ctx).edit().putLong(productId, System.currentTimeMillis()).commit();
	}

	private static SharedPreferences store(Context ctx)
	{
		return ctx.getApplicationContext().getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	public boolean checkBillingSupported()
	{
		// Always reports billing as supported, at once; the real service asks Google Play first
		// and may answer false.
		ResponseHandler.billingSupported(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		SharedPreferences store = store(mContext);
		if (!store.contains(productId)) {
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_ERROR);
			return true;
		}
		ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
		purchased(productId, store.getLong(productId, 0), developerPayload);
		return true;
	}

	public boolean restoreTransactions()
	{
		for (java.util.Map.Entry<String, ?> e : store(mContext).getAll().entrySet())
			purchased(e.getKey(), (Long) e.getValue(), null);
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	private void purchased(String productId, long purchaseTime, String developerPayload)
	{
		synchronized (PurchaseDatabase.class) {
			PurchaseDatabase db = new PurchaseDatabase(mContext);
			// Order ids are made here from product and time, e.g. "gold.1700000000000"; real ones
			// come from Google Play.
			db.updatePurchase(productId + "." + purchaseTime, productId, Consts.PurchaseState.PURCHASED);
			db.close();
		}
		ResponseHandler.purchaseStateChanged(Consts.PurchaseState.PURCHASED, productId, purchaseTime, developerPayload);
	}

	public void unbind()
	{
	}
}
