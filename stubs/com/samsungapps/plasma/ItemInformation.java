// Stand-in for Samsung IAP v1 "Plasma" (com.samsungapps.plasma), which can't be had here.
package com.samsungapps.plasma;

/**
 * Holds one store item's id, name, description, price and currency, fixed at construction inside
 * the package.
 */
public class ItemInformation
{
	private final String itemId;
	private final String itemName;
	private final String itemDescription;
	private final double itemPrice;
	private final String currencyUnit;

	ItemInformation(String itemId, String itemName, String itemDescription, double itemPrice, String currencyUnit)
	{
		this.itemId = itemId;
		this.itemName = itemName;
		this.itemDescription = itemDescription;
		this.itemPrice = itemPrice;
		this.currencyUnit = currencyUnit;
	}

	public String getItemId() { return itemId; }
	public String getItemName() { return itemName; }
	public String getItemDescription() { return itemDescription; }
	public double getItemPrice() { return itemPrice; }
	public String getCurrencyUnit() { return currencyUnit; }
	public boolean getCurrencyUnitHasPenny() { return true; }
	public boolean getCurrencyUnitPrecedes() { return true; }
	public String getReserved1() { return null; }
	public String getReserved2() { return null; }
}
