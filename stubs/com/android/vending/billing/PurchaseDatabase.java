// Stand-in for the local purchase database of the Google Play billing v2 sample (com.android.vending.billing).
// It keeps each product's last purchase state and order id in the app's preferences file "purchase_db".
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchaseDatabase
{
	private static final String ORDER_SUFFIX = ".orderId";

	private SharedPreferences mDb;

	public PurchaseDatabase(Context context)
	{
		mDb = context.getSharedPreferences("purchase_db", Context.MODE_PRIVATE);
	}

	/**
	 * Overwrites the row; the sample also keeps history and returns the quantity.
	 */
	void updatePurchase(String orderId, String productId, Consts.PurchaseState state)
	{
		mDb.edit().putInt(productId, state.ordinal()).putString(productId + ORDER_SUFFIX, orderId).commit();
	}

	/** The stored state's ordinal, or -1 when the product has no row. */
	public int getPurchaseState(String productId)
	{
		return mDb.getInt(productId, -1);
	}

	public String getPurchaseOrderId(String productId)
	{
		return mDb.getString(productId + ORDER_SUFFIX, null);
	}

	public void close()
	{
		mDb = null;
	}
}
