// Stand-in for the IAB v3 helper's purchase (com.zenlelor.iap.Google_v3), part of the Google Play billing stand-in.
package com.zenlelor.iap.Google_v3;

public class Purchase
{
	private final String mSku;
	private final String mOriginalJson;

	Purchase(String sku, String originalJson)
	{
		mSku = sku;
		mOriginalJson = originalJson;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
