package com.zenlelor.iap;

/**
 * IAPManager's bridge to the Nokia X store; maintained products are counted in IAP_NOKIAX.
 */
public class NokiaxIAPActivity extends StoreIAPActivity
{
	public NokiaxIAPActivity()
	{
		super("NokiaxIAPActivity", "IAP_NOKIAX", "nokiax");
	}

	/**
	 * After CleanUp, every store call needs a new Initialize, because m_Store is null.
	 */
	public void CleanUp()
	{
		if (m_Store != null)
			m_Store.dispose();
		m_Store = null;
		m_MainActivity = null;
	}

	/**
	 * Unlike GameStick, the product details and the store's product request are separate calls
	 * here.
	 */
	public void initProductInfos()
	{
		initProductDetails();
	}

	public void CheckProductsState()
	{
		m_Store.requestProducts(m_pIAPIids);
	}

	public void RestorePurchases()
	{
		m_Store.requestPurchases();
	}

	public void MakeRequestPurchase(String sku, String developerPayload)
	{
		m_Store.purchase(m_MainActivity, sku);
	}

	/**
	 * This does nothing, so calls for the store's request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// The store answers through its listener, not through activity results.
	}
}
