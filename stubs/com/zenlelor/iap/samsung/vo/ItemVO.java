// Stand-in for the Samsung IAP v2 value objects (com.zenlelor.iap.samsung.vo), part of the Samsung IAP stand-in.
package com.zenlelor.iap.samsung.vo;

public class ItemVO
{
	private final String itemId;
	private final String itemName;
	private final String itemDesc;
	private final Double itemPrice;
	private final String currencyUnit;

	public ItemVO(String itemId, String itemName, String itemDesc, Double itemPrice, String currencyUnit)
	{
		this.itemId = itemId;
		this.itemName = itemName;
		this.itemDesc = itemDesc;
		this.itemPrice = itemPrice;
		this.currencyUnit = currencyUnit;
	}

	public String getItemId() { return itemId; }
	public String getItemName() { return itemName; }
	public String getItemDesc() { return itemDesc; }
	public Double getItemPrice() { return itemPrice; }
	public String getCurrencyUnit() { return currencyUnit; }
}
