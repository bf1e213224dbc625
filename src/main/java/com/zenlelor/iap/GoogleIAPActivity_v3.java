/*
 * Wraps an IabHelper billing connection to sell, consume and restore in-app products for a host
 * Activity, and reports each outcome to IAPManager as a numeric status code. Initialize must run
 * first: it stores the activity, creates the Handler, takes the product id list and loads
 * per-product purchase counts from a private SharedPreferences file. CheckProductsState and
 * RestorePurchases create and set up the helper lazily, then query store prices or owned purchases
 * asynchronously. MakeRequestPurchase needs that helper and relies on onActivityResult being
 * forwarded so the purchase listener fires. m_pIAPIids and m_pProducstState are parallel arrays
 * indexed by product, and getPurchases rebuilds the counts from the store before SavePrefs writes
 * them back. CleanUp disposes the helper, and pending callbacks check mHelper for null so they
 * stop once that has happened.
 */
package com.zenlelor.iap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.zenlelor.iap.Google_v3.IabHelper;
import com.zenlelor.iap.Google_v3.IabResult;
import com.zenlelor.iap.Google_v3.Inventory;
import com.zenlelor.iap.Google_v3.Purchase;

import java.util.List;

public class GoogleIAPActivity_v3
{
    private final static String DEBUG_TAG = "GoogleIAPActivity_v3";
 
    /**
     * Name of the private SharedPreferences file that holds one int purchase count per product id,
     * read by LoadPrefs and written by SavePrefs.
     */
    private final static String IAP_GOOGLE_V3_PREFS = "IAP_GOOGLE_V3";
 
    // Member vars
    Handler mHandler;
    /**
     * Store-formatted prices, index-aligned with m_pIAPIids; stays null until a successful
     * getProductsDetails query, which GetPricingInfo checks before sending anything.
     */
    private String m_pIAPPrices[] = null;
    /**
     * Product ids from IAPManager.getIAPList; the index of each id is also its index in the price
     * and count arrays.
     */
    private String m_pIAPIids[] = null;
    private String m_szCurrency = null; // Purchase currency
    /**
     * Purchase count per product, parallel to m_pIAPIids; it is loaded from prefs, then zeroed and
     * rebuilt by getPurchases, where only maintained products are counted.
     */
    private int m_pProducstState[] = null; // Amount of products purchased.

    // The helper object
    IabHelper mHelper = null;
    
    /**
     * Receives the result of launchPurchaseFlow through handleActivityResult and maps the billing
     * response onto a PurchaseResponse status code for the product.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    = new IabHelper.OnIabPurchaseFinishedListener()  
    {    
    	@Override
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
    	{
    		if (AppConfig.isDebugEnabled())
    			Log.d(DEBUG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
    		
    		// These stay empty when the result carries no Purchase, so a cancelled or failed flow
    		// reports an empty product name.
    		String szProductName = new String("");
    		String szReceipt = new String("");

    		if (purchase != null)
    		{
    			szProductName = purchase.getSku();
    			
    			// Receipt data, passed on for validation
    			szReceipt = purchase.getOriginalJson();
    		}
    		
    		if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) // Purchase OK
    		{
    			// On success the product is looked up locally: non-maintained products are
    			// consumed so they can be bought again, and maintained ones stay owned; an unknown
    			// SKU is only logged but is still reported below.
    			IAPManager.IAPProductData product = IAPManager.getProductById(szProductName);
        		if(product == null  ) {
        			if (AppConfig.isDebugEnabled()) {
	        			Log.e(DEBUG_TAG, "consumeProduct: product not found " + szProductName );
        			}
        		}
        		else if( product.isMaintained ==  false) {
        			consumeProduct(purchase);
        		} 
        		else {
        			if (AppConfig.isDebugEnabled()) {
	        			Log.w(DEBUG_TAG, "consumeProduct: product is maintained " + szProductName );
        			}
        		}

    			// The raw purchase JSON reaches native code before the status code is sent, so
    			// native receipt handling runs ahead of the response.
    			if (IAPManager.isNativeEnabled())
    			{
    		        IAPManager.nativePurchaseReceiptCallback(szReceipt, szProductName);
    			}
		        
    	        IAPManager.PurchaseResponse(szProductName, 2);
    		}
    		
    		else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
    	    {
    			IAPManager.PurchaseResponse(szProductName, 0);
    	    }
    	    else if (result.getResponse() == IabHelper.IABHELPER_VERIFICATION_FAILED)
    	    {
    	        IAPManager.PurchaseResponse(szProductName, 6);
    	    }
    		else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
    	    {
                // An already-owned item gets no direct response here; RestorePurchases re-syncs
                // ownership and reports through its own path.
                RestorePurchases();
    	    }
		    else
    	    {        
    	        // Every response not matched above reports code 1.
    	        IAPManager.PurchaseResponse(szProductName, 1);
    	    }
    	}
    };

    // Activity we are running in.
    private Activity m_MainActivity = null;
    
    
    // **** Functions
    public void Initialize(Activity activity)
    {
    	if (AppConfig.isDebugEnabled())
    		Log.d(DEBUG_TAG, "[GoogleIAPActivity_v3] Initialize()");
    	
        // Must run before any other method, because the activity is used for prefs, resources,
        // accounts and the helper, and the Handler is passed to IabHelper.
        m_MainActivity = activity;
        mHandler = new Handler();
        m_pIAPIids = IAPManager.getIAPList();

        // With no product list the market is disabled globally and no counts are loaded, so
        // m_pProducstState stays null.
        if (m_pIAPIids == null)
        {
        	AppConfig.s_bDisableMarket = true;
        }
        else
        {
        	LoadPrefs();
        }
    }
    
    public void CleanUp()
    {
        // Nulling mHelper after dispose makes pending setup, query and consume callbacks return
        // early, since each of them checks mHelper for null.
        m_MainActivity = null;
        if (mHelper != null)
        	mHelper.dispose();
        mHelper = null;
        mHandler = null;
        m_pIAPPrices = null;
        m_pIAPIids = null;        
        m_pProducstState = null;    
    }
    
    /**
     * Initializes information for the various products
     * that have the potential to be purchased by the user.
     */
    public void initProductInfos() {
    	
    	// Five parallel arrays, one slot per product, are filled in product order and handed to
    	// IAPManager only if every product is complete.
    	String[] iaplocalIds = new String[IAPManager.getProducts().size()];
    	String[] iapIds = new String[IAPManager.getProducts().size()];
    	String[] iapTitles = new String[IAPManager.getProducts().size()];
    	String[] iapDescriptions = new String[IAPManager.getProducts().size()];
    	String[] iapPrices = new String[IAPManager.getProducts().size()];
    	
    	int currentProduct = 0;
    	boolean all_ok = true;
    	
    	for (IAPManager.IAPProductData product: IAPManager.getProducts())
    	{
			// Resource names are built from the reduced id: for example, reduced_id "coins" looks
			// up coins_title, coins_description and coins_price. An identifier of 0 means the
			// resource is absent, and then the field keeps its previous value.
			String name = product.reduced_id + "_" + "title";
			int id_title = IAPManager.getIdentifier(name, "string");
			if (id_title == 0) {
    			if ( IAPManager.isNativeEnabled() == false ) Log.e(DEBUG_TAG, "String " + product.reduced_id + "_title not found. Make sure you added strings_iap _products.xml in res/values folder");
			} else {
				product.title = m_MainActivity.getString(id_title);
			}

			name = product.reduced_id + "_" + "description";
			int id_description = IAPManager.getIdentifier(name, "string");
			if (id_description == 0) {
    			if ( IAPManager.isNativeEnabled() == false ) Log.e(DEBUG_TAG, "String " + product.reduced_id + "_description not found. Make sure you added strings_iap _products.xml in res/values folder");
			} else {
				product.description = m_MainActivity.getString(id_description);
			}

			name = product.reduced_id + "_" + "price";
			int id_price = IAPManager.getIdentifier(name, "string");
			if (id_price == 0) {
    			if ( IAPManager.isNativeEnabled() == false ) Log.e(DEBUG_TAG, "String " + product.reduced_id + "_price not found. Make sure you added strings_iap _products.xml in res/values folder");
			} else {
				product.price = m_MainActivity.getString(id_price);
			}

			// all_ok latches: once any product lacks an id or a text field, every later product is
			// also skipped and the whole set is withheld from IAPManager.
			if (all_ok && product.reduced_id != null && product.id != null && product.title != null && product.description != null && product.price != null) {
				all_ok = true;
			} else {
				all_ok = false;
			}

			if (all_ok) {
    			iaplocalIds[currentProduct] = product.reduced_id;
				iapIds[currentProduct] = product.id;
				iapTitles[currentProduct] = product.title;
				iapDescriptions[currentProduct] = product.description;
				iapPrices[currentProduct] = product.price;
				currentProduct++;
			}
    	}

		if (all_ok) {
			IAPManager.setAllIAPProductDetails(iapIds, iaplocalIds, iapPrices, iapTitles, iapDescriptions, " ", " ");
		} else {
    		if (AppConfig.isDebugEnabled()) Log.e(DEBUG_TAG, "IAP Products not set up properly");
		}

    	if (AppConfig.isDebugEnabled()) {
			for (int i=0; i<IAPManager.getProducts().size(); i++) {
				IAPManager.IAPProductData product = IAPManager.getProducts().get(i);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].id=" 			+ product.id);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].reduces_is=" 	+ product.reduced_id);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].title=" 		+ product.title);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].descriptions="+ product.description);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].price=" 		+ product.price);
			}
    	}
    	return;
    }
    
    public void LoadPrefs()
    {
    	boolean bShouldInit = false;
    	
        // Read back tracked data from shared prefs
        SharedPreferences settings = m_MainActivity.getSharedPreferences(IAP_GOOGLE_V3_PREFS, Context.MODE_PRIVATE);
        if(settings!= null )
        {
	        if(m_pIAPIids != null)
	        {
	        	// load all product states from shared prefs
	        	if (m_pProducstState == null)
	        		m_pProducstState = new int[m_pIAPIids.length]; // Purchase count per product
	        	
	        	// The counts array is created once and then reused, so a later call overwrites the
	        	// counts in place. Each count is read with the product id as its key and defaults
	        	// to 0; for example, ids [a, b] with only a=1 stored give counts [1, 0].
	        	for (int i = 0; i < m_pIAPIids.length; i++)
	            {
	        		m_pProducstState[i] = settings.getInt(m_pIAPIids[i], 0);
	        		Log.d(DEBUG_TAG, "LoadPrefs: m_pProducstState[" + i + "] = " + m_pProducstState[i]);
	            }
	        }
	        else
	        {
	        	bShouldInit = true;
	        }
        }
        else
        {
        	// We don't have settings, so let's init the state of the IAPs all at 0;
        	bShouldInit = true;
        }
        
        // bShouldInit zeroes every count when no settings object is returned or no id list exists.
        if (bShouldInit) 
        {
    		// Create array to store product states
    		if (m_pProducstState == null)
    			m_pProducstState = new int[m_pIAPIids.length]; // Purchase count per product
    			
        	for (int i = 0; i < m_pIAPIids.length; i++)
            {
        		m_pProducstState[i] = 0;
            }
        }
        
        if (AppConfig.isDebugEnabled())
        	Log.d(DEBUG_TAG, "LoadPrefs: Loading IAP Purchase Data: bShouldInit = " + bShouldInit);
    }

    public void SavePrefs()
    {
    	if (AppConfig.isDebugEnabled())
    		Log.d(DEBUG_TAG, "SavePrefs: Saving IAP Purchase data");
    	
        // Write tracked data to shared prefs
        SharedPreferences settings = m_MainActivity.getSharedPreferences(IAP_GOOGLE_V3_PREFS, Context.MODE_PRIVATE);
        if(settings != null )
        {
        	// Each id is written with its count from the same index, so m_pProducstState must be
        	// at least as long as m_pIAPIids; LoadPrefs sizes it from that same list.
        	SharedPreferences.Editor spEdit = settings.edit();
        	
	        if(m_pIAPIids != null)
	        {
	        	// store all product states in shared prefs
	        	for (int i = 0; i < m_pIAPIids.length; i++)
	            {
	            	spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]);
	            }
	        }
	        
	        // commit writes synchronously, so the counts are on disk before this method returns.
	        spEdit.commit();
        }
    }

    public void  RestorePurchases()
    {
    	// Without a connection, restore from the locally saved states.
    	if (IAPManager.isConnected() == false)
    	{
    		// When offline, the counts saved in prefs are reported instead of asking the store.
    		RestorableProductsCallback ();
    	}
    	else if(mHelper == null)
        { 
	        // The first online call builds the helper from the configured base64 public key and
	        // queries purchases only after asynchronous setup succeeds; later calls reuse the
	        // existing helper.
	        String base64EncodedPublicKey = AppConfig.getSetting(AppConfig.Setting.ID.GOOGLE_PUBLIC_KEY);
	         
	        mHelper = new IabHelper(m_MainActivity, mHandler, base64EncodedPublicKey);
	        mHelper.enableDebugLogging(AppConfig.isDebugEnabled());
	        
	        // Query the owned items once setup is finished
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
	        {
	            public void onIabSetupFinished(IabResult result) 
	            {
	            	if (AppConfig.isDebugEnabled()) 
	            		Log.d(DEBUG_TAG, "Setup finished.");
	
	            	// A failed setup is only logged, and nothing is reported to IAPManager.
	            	if (!result.isSuccess()) 
	            	{
	            		// Oh no, there was a problem.
	            		if (AppConfig.isDebugEnabled())
	            			Log.d(DEBUG_TAG, "Problem setting up in-app billing: " + result);
	            		return;
	            	}
	
	            	// Have we been disposed of in the meantime? If so, quit.
	            	if (mHelper == null)
	            	{
	            		if (AppConfig.isDebugEnabled())
	            			Log.d(DEBUG_TAG, "mHelper has been disposed in the meantime.");
	            		return;
	            	}
	
	            	if (AppConfig.isDebugEnabled())
	            		Log.d(DEBUG_TAG, "connectToService successful.");
	            	
	            	getPurchases();
	            }
	        });
        }
        else
        {
            getPurchases();
        }
    }
  
    public void RestorableProductsCallback ()
    {
    	// Both arrays must exist, which means Initialize found a product list and LoadPrefs ran.
    	if ((m_pIAPIids != null) && (m_pProducstState != null))
    	{
	    	for (int i = 0; i < m_pIAPIids.length; i++)
	        {
	    		IAPManager.IAPProductData product = IAPManager.getProductById(m_pIAPIids[i]);
	    		if(product == null  ) {
	    			if (AppConfig.isDebugEnabled()) {
        				Log.w(DEBUG_TAG, DEBUG_TAG+ "/ RestorableProductsCallback - Could not get product for id: " + m_pIAPIids[i] );
	    			}
	    			continue;
	    		}
	    		if (product.isMaintained)
	            {
	            	// Only maintained products are reported, with code 7 when the saved count is
	            	// above 0 and code 3 otherwise; native restore is signalled only for counted
	            	// products.
	            	IAPManager.PurchaseResponse(m_pIAPIids[i], (m_pProducstState[i] > 0) ? 7 : 3);
	            	
	            	if ( (AppConfig.isNativeEnabled() == true) && (m_pProducstState[i] > 0) )
	            	{
	        	        IAPManager.nativeRestoreTransactionCallback(m_pIAPIids[i]);
	            	}
	            }
	        }
    	}
    	else
    	{
    		if (AppConfig.isDebugEnabled())
    			Log.e(DEBUG_TAG, DEBUG_TAG+ "/ RestorableProductsCallback - Local Purchase Restore failed");
    	}
    }
    
    // Get items user already has
    public void getPurchases()
    {
        // Needs a set-up mHelper; within this class it is reached only after startSetup succeeds
        // or when the helper already exists.
        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
		{
		   public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		   {
		       Log.d(DEBUG_TAG, "getPurchases finished.");
	
		       // Have we been disposed of in the meantime? If so, quit.
		       if (mHelper == null)
		       {
		    	   Log.d(DEBUG_TAG, "mHelper has been disposed in the meantime.");
		    	   return;
		       }
	
		       // Is it a failure?
		       if (result.isFailure()) 
		       {
		           Log.d(DEBUG_TAG, "Failed to query inventory: " + result);
		           return;
		       }
	
		       Log.d(DEBUG_TAG, "getPurchases was successful.");
	
		       // Counts are zeroed first so the totals below mirror only what the store currently
		       // reports as owned. restoreProduct then adds one per owned maintained purchase: one
		       // owned maintained SKU gives it a count of 1 and every other product 0.
		       for (int i = 0; i < m_pProducstState.length; i++)
		       {
		    	   m_pProducstState[i] = 0; // Reset product count.
		       }
		       
		       // Consumables are consumed, maintained products are restored
		       List <Purchase> purchaseList = inventory.getAllPurchases();
		       for (int i = 0; i < purchaseList.size(); i++)
		       {
		    	   String purchaseID = purchaseList.get(i).getSku();
		    	   Log.d(DEBUG_TAG, "purchaseID = " + purchaseID);

		    		IAPManager.IAPProductData product = IAPManager.getProductById(purchaseID);
		    		if(product == null  ) {
		    			if (AppConfig.isDebugEnabled()) {
			    			Log.e(DEBUG_TAG, "consumeProduct: product not found " + purchaseID );
		    			}
		    		}
		    		else if( product.isMaintained ==  false) {
		    			// Owned consumables are consumed here without any PurchaseResponse being
		    			// sent.
		    			consumeProduct(purchaseList.get(i));
		    		} 
		    		else {
		    			if (AppConfig.isDebugEnabled()) {
			    			Log.w(DEBUG_TAG, "consumeProduct: product is maintained " + purchaseID );
		    			}
			    		restoreProduct(purchaseID);
		    		}
		       }
		       // Saving after the loop lets a later offline RestorePurchases report the same
		       // ownership.
		       SavePrefs();    
		   }
		});
    }
    
    
    public void CheckProductsState()
    {
    	// Same lazy helper setup as RestorePurchases, but it ends in a price query and makes no
    	// connectivity check first.
    	if (mHelper == null)
    	{
	        String base64EncodedPublicKey = AppConfig.getSetting(AppConfig.Setting.ID.GOOGLE_PUBLIC_KEY);
	         
	        mHelper = new IabHelper(m_MainActivity, mHandler, base64EncodedPublicKey);
	        mHelper.enableDebugLogging(AppConfig.isDebugEnabled());
	        
	        // Query the product details once setup is finished
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
	        {
	            public void onIabSetupFinished(IabResult result) 
	            {
	            	if (AppConfig.isDebugEnabled()) 
	            		Log.d(DEBUG_TAG, "Setup finished.");
	
	            	if (!result.isSuccess()) 
	            	{
	            		// Oh no, there was a problem.
	            		if (AppConfig.isDebugEnabled())
	            			Log.d(DEBUG_TAG, "Problem setting up in-app billing: " + result);
	            		return;
	            	}
	
	            	// Have we been disposed of in the meantime? If so, quit.
	            	if (mHelper == null)
	            	{
	            		if (AppConfig.isDebugEnabled())
	            			Log.d(DEBUG_TAG, "mHelper has been disposed in the meantime.");
	            		return;
	            	}
	
	            	if (AppConfig.isDebugEnabled())
	            		Log.d(DEBUG_TAG, "connectToService successful.");
	            	
	            	getProductsDetails();
	            }
	        });
    	}
    	else
    	{
    		getProductsDetails();
    	}
    }

    public void getProductsDetails()
    {
        // Queries store details for exactly the ids in m_pIAPIids, in the same order.
        mHelper.getProductsDetailsAsync(m_pIAPIids, new IabHelper.QueryInventoryFinishedListener()
		{
		   public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		   {
		       Log.d(DEBUG_TAG, "getProductsDetails finished.");
	
		       // Have we been disposed of in the meantime? If so, quit.
		       if (mHelper == null)
		       {
		    	   Log.d(DEBUG_TAG, "mHelper has been disposed in the meantime.");
		    	   return;
		       }
	
		       // Is it a failure?
		       if (result.isFailure()) 
		       {
		           Log.d(DEBUG_TAG, "Failed getProductsDetails: " + result);
		           
	        	   // A failure is reported only to native code and leaves any earlier prices
	        	   // untouched.
	        	   if (AppConfig.isNativeEnabled())
	        	   {
	        		   IAPManager.nativeCheckProductsStateFailedCallback();
	        	   }
	        	   
		           return;
		       }
	
		       // The price array is allocated once, filled with empty strings, and overwritten on
		       // every successful query.
		       if (m_pIAPPrices == null)
		       {	
		       	m_pIAPPrices = new String[m_pIAPIids.length];
		       	for (int i = 0; i < m_pIAPPrices.length; i++)
		       	{
		       		m_pIAPPrices[i] = new String("");
		       	}
		       }
		       
			   String szExtractCurrency = "";
			   
		       // Iterates through Products Ids, and stores the price of each
		       for (int i = 0; i < m_pIAPPrices.length; i++)
		       {
		    	   m_pIAPPrices[i] = inventory.getSkuDetails(m_pIAPIids[i]).getPrice();
		    	   
		    	   // The currency value is the first non-null, non-empty price string, passed
		    	   // whole: prices [null, "$0.99", "$1.99"] yield "$0.99".
		    	   if(szExtractCurrency.length() == 0 && m_pIAPPrices[i] != null)
		    	   {
		    		   szExtractCurrency = m_pIAPPrices[i];
		    	   }
		       }
		       
		       if (AppConfig.isNativeEnabled())
		       {
			       // Native code is told of success first, then given the prices and the currency,
			       // then asked to save them, in that order.
			       IAPManager.nativeCheckProductsStateSuccesCallback();
			       IAPManager.nativeSetPricesCallback(m_pIAPPrices);
			       
			       //Set currency then save all our info locally
			       IAPManager.nativeSetCurrencyCallback(szExtractCurrency); 
			       IAPManager.nativeSaveLocalPricesAndCurrency();			       
		       }
		   }
		});
    }

    public void MakeRequestPurchase(String sku, String developerPayload)
    {
    	if (AppConfig.isDebugEnabled())
    		Log.d(DEBUG_TAG, "MakeRequestPurchase() : sku = " + sku + ", developerPayload = " + developerPayload);
   
    	try
    	{
			// Check for a Google account before actually making the in app purchase.
			if (checkAccountsPresent() == false)
			{
		        // With no Google account on the device no flow starts, and code 5 is reported.
		        IAPManager.PurchaseResponse(sku, 5);
			}
			else
			{
	        	// Request code 0 is passed; the result reaches mPurchaseFinishedListener only if
	        	// the host forwards onActivityResult here. mHelper must already exist.
	        	mHelper.launchPurchaseFlow(m_MainActivity, sku, 0, mPurchaseFinishedListener, developerPayload);         
			}
    	}
        catch(Exception e)
        {
            // Any exception from the account check or from launching the flow reports code 1 for
            // the requested SKU.
            IAPManager.PurchaseResponse(sku, 1);
            
            if (AppConfig.isDebugEnabled())
            	Log.d(DEBUG_TAG, "MakeRequestPurchase crashed!");
        }
    }
    
    public void GetPricingInfo()
    {
    	// Prices exist only after a successful getProductsDetails; before that nothing is sent and
    	// only a log line is written.
    	if (m_pIAPPrices != null)
    	{
    		// Send cached local prices
            IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
    	}
        else
        {
        	if (AppConfig.isDebugEnabled())
	            Log.i(DEBUG_TAG, "GetPricingInfo:  m_pIAPPrices is null");
        }
    }
    
	/**
	 * Must be called from the host Activity's onActivityResult so the helper can finish a purchase
	 * flow and fire mPurchaseFinishedListener.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Pass on the activity result to the helper for handling
	    if (mHelper != null)
	    {
	    	mHelper.handleActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Consumes a purchase so that the product can be bought again.
	 */
	private void consumeProduct(Purchase purchase)
	{	
		 // The consume result is only logged; it changes no counts and sends no response of its
		 // own.
		 mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() 
		 {
		     public void onConsumeFinished(Purchase purchase, IabResult result) 
		     {
		         Log.d(DEBUG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
		
		         // if we were disposed of in the meantime, quit.
		         if (mHelper == null)
		         {
		        	 return;
		         }
		
		         if (result.isSuccess()) 
		         {
		             Log.d(DEBUG_TAG, "Consumption successful. Provisioning.");
		         }
		     }
	     });
	}
	
	private void restoreProduct(String ProductId)
	{
        // Empty ids, unknown products and non-maintained products are only logged.
        if (ProductId.isEmpty() == false)
        {
            IAPManager.IAPProductData product = IAPManager.getProductById(ProductId);
            if (product != null && product.isMaintained)
            {
            	// Reports code 7, then increments the product's count when its id is in
            	// m_pIAPIids; an id outside that list is reported but not counted.
            	IAPManager.PurchaseResponse(ProductId, 7);
            	
                int productId = GetProductIndex(ProductId);
                if (productId >= 0 && productId < m_pProducstState.length)
                	m_pProducstState[productId]++; 
                
                if (AppConfig.isDebugEnabled()) 
                	Log.i(DEBUG_TAG, "Restoring product " + ProductId);
            }
            else
            {
            	if (AppConfig.isDebugEnabled()) 
            		Log.i(DEBUG_TAG, "Unable to restore product " + ProductId);
            }
        }
        else
        {
        	if (AppConfig.isDebugEnabled()) 
        		Log.i(DEBUG_TAG, "Unable to restore product " + ProductId);
        }
    }
    
    private int GetProductIndex(String productId)
    {
        int mSaveIndex = -1;
        // Linear search that returns the first matching index, or -1 when the id is absent.
        for (int i = 0; i < m_pIAPIids.length; i++)
        {
            if (productId.equals(m_pIAPIids[i]))
            {
            	mSaveIndex = i;
            	break;
            }
        }
        
        return mSaveIndex;
    }
    
    private boolean checkAccountsPresent()
    {
        // Only accounts of type com.google count; an empty result blocks the purchase.
        Account[] accounts = AccountManager.get(m_MainActivity).getAccountsByType("com.google");
        return (accounts.length != 0);
    }
    
    public String GetCurrency()
    {
    	// Falls back to IAPManager's default currency while m_szCurrency is null.
    	return m_szCurrency == null?IAPManager.s_szDefaultCurrency:m_szCurrency;
    }
}
