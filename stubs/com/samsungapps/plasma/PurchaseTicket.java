// Stand-in for Samsung IAP v1 "Plasma" (com.samsungapps.plasma), which can't be had here.
// The store gives no verification server, so the ticket's verify URL is null.
package com.samsungapps.plasma;

public class PurchaseTicket
{
	private final String itemId;
	private final String purchaseId;

	PurchaseTicket(String itemId, String purchaseId)
	{
		this.itemId = itemId;
		this.purchaseId = purchaseId;
	}

	public String getItemId() { return itemId; }
	public String getPurchaseId() { return purchaseId; }
	public String getVerifyUrl() { return null; }
	public String getParam1() { return null; }
	public String getParam2() { return null; }
	public String getParam3() { return null; }
}
