// Stand-in for Samsung IAP v1 "Plasma" (com.samsungapps.plasma), which can't be had here.
// The store's purchases are kept in the app's preferences file "plasma_standin": nothing is bought
// unless a test records a purchase with recordPurchase. The store holds no catalogue, so item
// lists come back empty; purchased-item lists hold the recorded purchases; a purchase of an item
// with no recorded purchase finishes with a failure status. Status 0 is success. Answers go to the
// listener, posted on the main looper.
package com.samsungapps.plasma;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Plasma
{
	private static final String STORE_PREFS = "plasma_standin";
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_PAYMENT_FAILED = 1;

	private final String itemGroupId;
	private final Activity activity;
	private PlasmaListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public Plasma(String itemGroupId, Activity activity)
	{
		this.itemGroupId = itemGroupId;
		this.activity = activity;
	}

	/** Records, as the store would after a payment, that the user has bought itemId. */
	public static void recordPurchase(Context ctx, String itemId)
	{
		store(ctx).edit().putString(itemId, itemId + "." + System.currentTimeMillis()).commit();
	}

	private static SharedPreferences store(Context ctx)
	{
		return ctx.getApplicationContext().getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
	}

	public void setPlasmaListener(PlasmaListener listener)
	{
		this.listener = listener;
	}

	public void setDeveloperFlag(int flag)
	{
	}

	public void setShowProgressDialog(boolean show)
	{
	}

	public boolean requestItemInformationList(final int transactionId, int startNumber, int endNumber)
	{
		final PlasmaListener l = listener;
		handler.post(new Runnable() {
			public void run() {
				l.onItemInformationListReceived(transactionId, STATUS_SUCCESS, new ArrayList<ItemInformation>());
			}
		});
		return true;
	}

	public boolean requestPurchasedItemInformationList(final int transactionId, int startNumber, int endNumber)
	{
		final PlasmaListener l = listener;
		final ArrayList<PurchasedItemInformation> list = new ArrayList<PurchasedItemInformation>();
		for (java.util.Map.Entry<String, ?> e : store(activity).getAll().entrySet())
			list.add(new PurchasedItemInformation(e.getKey(), (String) e.getValue()));
		handler.post(new Runnable() {
			public void run() {
				l.onPurchasedItemInformationListReceived(transactionId, STATUS_SUCCESS, list);
			}
		});
		return true;
	}

	public boolean requestPurchaseItem(final int transactionId, final String itemId)
	{
		final PlasmaListener l = listener;
		final String paymentId = store(activity).getString(itemId, null);
		handler.post(new Runnable() {
			public void run() {
				l.onPurchaseItemInitialized(transactionId, STATUS_SUCCESS, new PurchaseTicket(itemId, itemGroupId + "." + transactionId));
				l.onPurchaseItemFinished(transactionId, paymentId != null ? STATUS_SUCCESS : STATUS_PAYMENT_FAILED, new PurchasedItemInformation(itemId, paymentId));
			}
		});
		return true;
	}
}
