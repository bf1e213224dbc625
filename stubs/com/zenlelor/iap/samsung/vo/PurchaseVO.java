// Stand-in for the Samsung IAP v2 value objects (com.zenlelor.iap.samsung.vo), part of the Samsung IAP stand-in.
// The payment result arrives as JSON; its "mItemId" field names the item bought.
package com.zenlelor.iap.samsung.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVO
{
	private String itemId;

	public PurchaseVO(String json)
	{
		try {
			itemId = new JSONObject(json).optString("mItemId", null);
		} catch (JSONException | NullPointerException e) {
			itemId = null;
		}
	}

	public String getItemId() { return itemId; }
}
