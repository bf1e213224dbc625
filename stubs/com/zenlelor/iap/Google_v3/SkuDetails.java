// Stand-in for the IAB v3 helper's product details (com.zenlelor.iap.Google_v3), part of the Google Play billing stand-in.
package com.zenlelor.iap.Google_v3;

public class SkuDetails
{
	private final String mPrice;

	SkuDetails(String price)
	{
		mPrice = price;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
