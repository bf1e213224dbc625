// Stand-in for the IAB v3 helper's inventory (com.zenlelor.iap.Google_v3), part of the Google Play billing stand-in.
package com.zenlelor.iap.Google_v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addSkuDetails(String sku, SkuDetails details)
	{
		mSkuDetails.put(sku, details);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchases.add(purchase);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchases);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuDetails.get(sku);
	}
}
