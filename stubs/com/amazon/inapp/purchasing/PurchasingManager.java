// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which can't be had here.
// The store runs in sandbox mode for one user, "sandbox-user". Its purchases are kept in the app's
// preferences file "amazon_standin": nothing is bought unless a test records a purchase with
// recordPurchase. A purchase request for a sku with no recorded purchase is answered FAILED; item
// data requests find no catalogue, so every sku comes back unavailable; purchase updates list the
// recorded entitlements and subscriptions. Answers go to the registered observer, posted on the main looper.
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchasingManager
{
	private static final String STORE_PREFS = "amazon_standin";
	private static final String USER_ID = "sandbox-user";

	private static BasePurchasingObserver sObserver;
	private static int sNextRequestId = 1;

	/** Records, as the store would after a payment, that the user has bought sku of the given type. */
	public static void recordPurchase(Context ctx, String sku, Item.ItemType type)
	{
		store(ctx).edit().putString(sku, type.name()).commit();
	}

	private static SharedPreferences store(Context ctx)
	{
		return ctx.getApplicationContext().getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
	}

	public static void registerObserver(final BasePurchasingObserver observer)
	{
		sObserver = observer;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest()
	{
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		final Set<String> unavailable = new HashSet<String>(skus);
		post(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, new HashMap<String, Item>()));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		String type = store(observer.context).getString(sku, null);
		final PurchaseResponse response = type == null
				? new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null)
				: new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt(sku, type));
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		final Set<Receipt> receipts = new HashSet<Receipt>();
		for (Map.Entry<String, ?> e : store(observer.context).getAll().entrySet()) {
			if (!Item.ItemType.CONSUMABLE.name().equals(e.getValue()))
				receipts.add(receipt(e.getKey(), (String) e.getValue()));
		}
		post(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, new HashSet<String>(), Offset.fromString(String.valueOf(receipts.size())), false));
			}
		});
		return requestId;
	}

	private static Receipt receipt(String sku, String type)
	{
		Item.ItemType itemType = Item.ItemType.valueOf(type);
		SubscriptionPeriod period = itemType == Item.ItemType.SUBSCRIPTION ? new SubscriptionPeriod(new java.util.Date(), null) : null;
		return new Receipt(sku, itemType, period);
	}

	private static synchronized String nextRequestId()
	{
		return String.valueOf(sNextRequestId++);
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
