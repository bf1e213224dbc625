// Stand-in for the observer of the Google Play billing v2 service (com.android.vending.billing), which can't be had here.
// Its callbacks are posted on the Handler it was made with.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver
{
	private final Handler mHandler;

	/**
	 * The activity is ignored; the sample starts purchase screens with it.
	 */
	public PurchaseObserver(Activity activity, Handler handler)
	{
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable r)
	{
		mHandler.post(r);
	}
}
