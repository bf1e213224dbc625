// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which can't be had here.
// The observer that PurchasingManager answers; it keeps the context the store's records live in.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver
{
	final Context context;

	public BasePurchasingObserver(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public abstract void onSdkAvailable(boolean isSandboxMode);

	public abstract void onGetUserIdResponse(GetUserIdResponse response);

	public abstract void onItemDataResponse(ItemDataResponse response);

	public abstract void onPurchaseResponse(PurchaseResponse response);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
