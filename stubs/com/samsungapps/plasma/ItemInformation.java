// Stand-in for Samsung IAP v1 "Plasma" (com.samsungapps.plasma), which can't be had here.
package com.samsungapps.plasma;

public class ItemInformation
{
	private final String itemId;

	ItemInformation(String itemId)
	{
		this.itemId = itemId;
	}

	public String getItemId() { return itemId; }
	public String getItemName() { return null; }
	public String getItemDescription() { return null; }
	public double getItemPrice() { return 0; }
	public String getCurrencyUnit() { return null; }
	public boolean getCurrencyUnitHasPenny() { return false; }
	public boolean getCurrencyUnitPrecedes() { return false; }
	public String getReserved1() { return null; }
	public String getReserved2() { return null; }
}
