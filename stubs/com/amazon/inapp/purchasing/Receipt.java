// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which can't be had here.
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String sku;
	private final Item.ItemType itemType;
	private final SubscriptionPeriod subscriptionPeriod;

	Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod)
	{
		this.sku = sku;
		this.itemType = itemType;
		this.subscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() { return sku; }
	public Item.ItemType getItemType() { return itemType; }
	public SubscriptionPeriod getSubscriptionPeriod() { return subscriptionPeriod; }
}
