// Stand-in for Samsung IAP v1 "Plasma" (com.samsungapps.plasma), which can't be had here.
package com.samsungapps.plasma;

public class PurchasedItemInformation extends ItemInformation
{
	private final String paymentId;

	PurchasedItemInformation(String itemId, String paymentId)
	{
		super(itemId, null, null, 0, null);
		this.paymentId = paymentId;
	}

	public String getPaymentId() { return paymentId; }
}
