/*
 * Bridges IAPManager to a StoreService. Initialize reads the product ids, loads the bought counts
 * from the store's preferences file and then creates the service with this object as its listener.
 * Subclasses send the product, purchase and restore requests, and the service answers through the
 * three listener methods. Those update prices, currency and counts, save them, and forward results
 * to IAPManager and, when native is enabled, to its native callbacks. Ids, prices and counts are
 * parallel arrays indexed like m_pIAPIids.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenlelor.iap.store.StoreService;

import java.util.List;
import java.util.Map;

/**
 * IAPManager's bridge to a store of the StoreService kind (GameStick, Nokia X): non-maintained
 * products are consumed once bought, and maintained ones are counted in the store's preferences file.
 */
abstract class StoreIAPActivity implements StoreService.Listener
{
	private final String DEBUG_TAG;
	private final String PREFS;
	private final String m_szStoreName;

	/**
	 * Set by Initialize; the subclasses read the activity, the service and the ids directly.
	 */
	Activity m_MainActivity = null;
	StoreService m_Store = null;
	String m_pIAPIids[] = null;
	private String m_pIAPPrices[] = null;
	private int m_pProducstState[] = null;
	private String m_szCurrency = null;

	StoreIAPActivity(String debugTag, String prefs, String storeName)
	{
		DEBUG_TAG = debugTag;
		PREFS = prefs;
		m_szStoreName = storeName;
	}

	public void Initialize(Activity activity)
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "Initialize()");

		m_MainActivity = activity;
		m_pIAPIids = IAPManager.getIAPList();
		// With no product list, the market is disabled and m_Store stays null, so no store request
		// may be made.
		if (m_pIAPIids == null)
		{
			AppConfig.s_bDisableMarket = true;
			return;
		}
		m_pIAPPrices = new String[m_pIAPIids.length];
		// Creates m_pProducstState, which onPurchasesReceived and setBought index.
		LoadPrefs();
		m_Store = new StoreService(activity, m_szStoreName, this);
	}

	public void GetPricingInfo()
	{
		IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
	}

	public String GetCurrency()
	{
		// Falls back to the IAPManager default until a product answer brings a currency.
		return m_szCurrency == null ? IAPManager.s_szDefaultCurrency : m_szCurrency;
	}

	@Override
	public void onProductsReceived(int result, Map<String, String> prices, String currency)
	{
		// Any nonzero result is a failure; prices and currency keep their earlier values.
		if (result != 0)
		{
			if (AppConfig.isNativeEnabled())
				IAPManager.nativeCheckProductsStateFailedCallback();
			return;
		}
		// Only ids present in the answer are overwritten. For example, if two ids are asked for
		// and prices has only the first, the second keeps the price set by initProductDetails.
		for (int i = 0; i < m_pIAPIids.length; i++)
		{
			if (prices.get(m_pIAPIids[i]) != null)
				m_pIAPPrices[i] = prices.get(m_pIAPIids[i]);
		}
		if (currency != null)
			m_szCurrency = currency;
		if (AppConfig.isNativeEnabled())
		{
			IAPManager.nativeCheckProductsStateSuccesCallback();
			IAPManager.nativeSetPricesCallback(m_pIAPPrices);
			IAPManager.nativeSetCurrencyCallback(GetCurrency());
			IAPManager.nativeSaveLocalPricesAndCurrency();
		}
	}

	@Override
	public void onPurchasesReceived(int result, List<String> productIds)
	{
		if (result != 0)
		{
			IAPManager.onRestoreFailed();
			return;
		}
		// Counts are rebuilt from the store's list: a maintained id saved with count 3 and listed
		// once ends at 1.
		for (int i = 0; i < m_pProducstState.length; i++)
			m_pProducstState[i] = 0;
		// Consumables still held are consumed; maintained products are restored.
		for (String id : productIds)
		{
			IAPManager.IAPProductData product = IAPManager.getProductById(id);
			if (product == null)
				continue;
			// Consumables are consumed without touching their count or reporting them.
			if (!product.isMaintained)
			{
				m_Store.consume(id);
			}
			else
			{
				setBought(id);
				// Restored products are reported with code 7; a completed purchase uses 2, result
				// 1 uses 0, and any other result uses 1.
				IAPManager.PurchaseResponse(id, 7);
			}
		}
		SavePrefs();
		IAPManager.onRestoreSucceded();
	}

	@Override
	public void onPurchaseFinished(int result, String productId)
	{
		if (result == 0)
		{
			IAPManager.IAPProductData product = IAPManager.getProductById(productId);
			// A product unknown to IAPManager is counted as bought, like a maintained one.
			if (product != null && !product.isMaintained)
				m_Store.consume(productId);
			else
				setBought(productId);
			// Saved after every success, even when only a consumable was consumed.
			SavePrefs();
			IAPManager.PurchaseResponse(productId, 2);
		}
		else if (result == 1)
		{
			IAPManager.PurchaseResponse(productId, 0);
		}
		else
		{
			IAPManager.PurchaseResponse(productId, 1);
		}
	}

	private void setBought(String productId)
	{
		// Increments every slot whose id matches; an unknown id changes nothing.
		for (int i = 0; i < m_pIAPIids.length; i++)
		{
			if (m_pIAPIids[i].equals(productId))
				m_pProducstState[i]++;
		}
	}

	/**
	 * Fills each product's title, description and price from the strings named after its
	 * reduced id, and hands the details on once all products have them.
	 */
	void initProductDetails()
	{
		// Requires getProducts() to list no more products than getIAPList(), in the same order,
		// because index i also indexes m_pIAPPrices.
		int n = IAPManager.getProducts().size();
		String[] ids = new String[n], localIds = new String[n], titles = new String[n], descriptions = new String[n], prices = new String[n];
		for (int i = 0; i < n; i++)
		{
			IAPManager.IAPProductData product = IAPManager.getProducts().get(i);
			// Looks up resources named from the reduced id, such as iapfullunlock_title for
			// reduced id iapfullunlock, and keeps the current value when a resource is absent.
			product.title = getString(product.reduced_id + "_title", product.title);
			product.description = getString(product.reduced_id + "_description", product.description);
			product.price = getString(product.reduced_id + "_price", product.price);
			// A product missing any field stops the method before setAllIAPProductDetails, and the
			// products before it keep their updated fields.
			if (product.title == null || product.description == null || product.price == null)
			{
				if (AppConfig.isDebugEnabled())
					Log.e(DEBUG_TAG, "IAP Products not set up properly");
				return;
			}
			ids[i] = product.id;
			localIds[i] = product.reduced_id;
			titles[i] = product.title;
			descriptions[i] = product.description;
			prices[i] = product.price;
			// The resource price fills only a slot that no store answer has priced yet.
			if (m_pIAPPrices[i] == null)
				m_pIAPPrices[i] = product.price;
		}
		IAPManager.setAllIAPProductDetails(ids, localIds, prices, titles, descriptions, " ", " ");
	}

	private String getString(String name, String fallback)
	{
		int id = IAPManager.getIdentifier(name, "string");
		// getIdentifier gives 0 for a missing resource, which selects the fallback.
		return id == 0 ? fallback : m_MainActivity.getString(id);
	}

	private void LoadPrefs()
	{
		SharedPreferences settings = m_MainActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// An id without a saved value reads as 0.
		m_pProducstState = new int[m_pIAPIids.length];
		for (int i = 0; i < m_pIAPIids.length; i++)
			m_pProducstState[i] = settings.getInt(m_pIAPIids[i], 0);
	}

	private void SavePrefs()
	{
		SharedPreferences.Editor spEdit = m_MainActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		for (int i = 0; i < m_pIAPIids.length; i++)
			spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]);
		// commit writes synchronously on the calling thread.
		spEdit.commit();
	}
}
