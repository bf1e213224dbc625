// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which can't be had here.
// The store runs as the live store (not sandbox) for one user, "sandbox-user". Its catalogue and purchase records
// are kept in the app's preferences file "amazon_standin": the catalogue holds what a test lists
// with putItem, and nothing is bought unless a test records a purchase with recordPurchase
// (revokePurchase records a refund). A purchase request for a sku with no recorded purchase is
// answered FAILED; item data requests answer from the catalogue, other skus come back unavailable;
// purchase updates list the records after the requested offset (a record's number), the revoked
// skus apart, consumables left out. Answers go to the registered observer, posted on the main looper.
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

	/** Lists sku in the store's catalogue, as the developer console would. */
	public static void putItem(Context ctx, String sku, Item.ItemType type, String price, String title, String description)
	{
		store(ctx).edit().putString("item." + sku, type.name() + "\n" + price + "\n" + title + "\n" + description).commit();
	}

	/** Records, as the store would after a payment, that the user has bought sku of the given type. */
	public static void recordPurchase(Context ctx, String sku, Item.ItemType type)
	{
		store(ctx).edit().putString(sku, type.name()).commit();
		addRecord(ctx, "P" + type.name() + ":" + sku);
	}

	/** Records, as the store would after a refund, that the user's purchase of sku is revoked. */
	public static void revokePurchase(Context ctx, String sku)
	{
		store(ctx).edit().remove(sku).commit();
		addRecord(ctx, "R:" + sku);
	}

	private static void addRecord(Context ctx, String record)
	{
		SharedPreferences s = store(ctx);
		int n = s.getInt("records", 0);
		s.edit().putString("record." + n, record).putInt("records", n + 1).commit();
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
				observer.onSdkAvailable(false);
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
		final Set<String> unavailable = new HashSet<String>();
		final Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			String item = store(observer.context).getString("item." + sku, null);
			if (item == null) {
				unavailable.add(sku);
				continue;
			}
			String[] f = item.split("\n", 4);
			items.put(sku, new Item(sku, Item.ItemType.valueOf(f[0]), f[1], f[2], f[3]));
		}
		post(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(requestId, unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, items));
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
		SharedPreferences s = store(observer.context);
		int n = s.getInt("records", 0);
		int from = offset == Offset.BEGINNING ? 0 : Integer.parseInt(offset.toString());
		final Map<String, Receipt> receipts = new HashMap<String, Receipt>();
		final Set<String> revoked = new HashSet<String>();
		for (int i = from; i < n; i++) {
			String record = s.getString("record." + i, "");
			String sku = record.substring(record.indexOf(':') + 1);
			if (record.startsWith("R")) {
				receipts.remove(sku);
				revoked.add(sku);
			}
			else if (!record.startsWith("P" + Item.ItemType.CONSUMABLE.name())) {
				receipts.put(sku, receipt(sku, record.substring(1, record.indexOf(':'))));
				revoked.remove(sku);
			}
		}
		final Offset newOffset = Offset.fromString(String.valueOf(n));
		post(new Runnable() {
			public void run() {
				// All records go in one response with isMore false; the real SDK may split them
				// over several.
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						new HashSet<Receipt>(receipts.values()), revoked, newOffset, false));
			}
		});
		return requestId;
	}

	private static Receipt receipt(String sku, String type)
	{
		Item.ItemType itemType = Item.ItemType.valueOf(type);
		// The start date is when the request is made, not when the purchase was recorded.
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
