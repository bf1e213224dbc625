// Stand-in for the response dispatcher of the Google Play billing v2 service (com.android.vending.billing), which
// can't be had here. It hands the service's answers to the registered observers.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes each answer to every registered observer; the billing sample's ResponseHandler keeps only
 * one, which register replaces.
 */
public class ResponseHandler
{
	private static final List<PurchaseObserver> sObservers = new ArrayList<PurchaseObserver>();

	public static synchronized void register(PurchaseObserver observer)
	{
		if (!sObservers.contains(observer))
			sObservers.add(observer);
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		sObservers.remove(observer);
	}

	private static synchronized List<PurchaseObserver> observers()
	{
		return new ArrayList<PurchaseObserver>(sObservers);
	}

	static void billingSupported(final boolean supported)
	{
		for (final PurchaseObserver o : observers())
			o.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported);
				}
			});
	}

	static void purchaseStateChanged(final Consts.PurchaseState state, final String itemId, final long purchaseTime, final String developerPayload)
	{
		for (final PurchaseObserver o : observers())
			o.post(new Runnable() {
				public void run() {
					// Quantity is always 1 here; the sample reads it from the purchase database.
					o.onPurchaseStateChange(state, itemId, 1, purchaseTime, developerPayload);
				}
			});
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode code)
	{
		for (final PurchaseObserver o : observers())
			o.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(request, code);
				}
			});
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode code)
	{
		for (final PurchaseObserver o : observers())
			o.post(new Runnable() {
				public void run() {
					o.onRestoreTransactionsResponse(request, code);
				}
			});
	}
}
