// Stand-in for the Samsung IAP v2 value objects (com.zenlelor.iap.samsung.vo), part of the Samsung IAP stand-in.
package com.zenlelor.iap.samsung.vo;

public class InBoxVO
{
	private final String itemId;

	public InBoxVO(String itemId)
	{
		this.itemId = itemId;
	}

	public String getItemId() { return itemId; }
}
