package com.zenlelor.iap;

/**
 * IAPManager's bridge to the GameStick store; maintained products are counted in IAP_GAMESTICK.
 */
public class GamestickIAPActivity extends StoreIAPActivity
{
	public GamestickIAPActivity()
	{
		super("GamestickIAPActivity", "IAP_GAMESTICK", "gamestick");
	}

	/**
	 * Prices from resources are filled in first, so a product keeps one if the store's answer
	 * leaves it out. Initialize must have run, so that m_Store exists.
	 */
	public void InitProductInfos()
	{
		initProductDetails();
		m_Store.requestProducts(m_pIAPIids);
	}

	public void restoreDatabase()
	{
		m_Store.requestPurchases();
	}

	public void MakeRequestPurchase(String sku)
	{
		m_Store.purchase(m_MainActivity, sku);
	}
}
