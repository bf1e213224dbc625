package com.zenlelor.iap;

import java.lang.reflect.Field;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Consts;
import com.android.vending.billing.PurchaseDatabase;
import com.android.vending.billing.PurchaseObserver;
import com.android.vending.billing.ResponseHandler;

/**
 * Create unique instance of this class in main Activity
 *
 */
@Deprecated
public class GoogleIAPActivity {

	private static final String DEBUG_TAG	= "GoogleIAPActivity";

	/**
	 * Created in Initialize; every other method assumes Initialize has run first, otherwise calls
	 * on it throw a NullPointerException.
	 */
	BillingService	mBillingService			= null;
	PurchaseObserver		mBillingPurchaseObserver;
	Handler	mHandler;
	int	prID = 0;
	boolean	m_bBillingSupported = false;
	
	/**
	 * Set by restoreDatabase and read by onRestoreTransactionsResponse, both under the
	 * GoogleIAPActivity class lock, so a forced sync triggers exactly one local restore
	 * afterwards.
	 */
	private boolean	m_bWasForcedRestore		= false;

	private Activity	m_MainActivity			= null;
	
	public GoogleIAPActivity() {
			
	}

	public void Initialize(Activity activity) {
		if( AppConfig.isDebugEnabled() )
			Log.d(DEBUG_TAG, "[GoogleIAPActivity] Initialize()");

		m_MainActivity = activity;

		mBillingService	= new BillingService();
		mBillingService.setContext(m_MainActivity);

		mHandler		= new Handler();
		mBillingPurchaseObserver = new BillingPurchaseObserver(mHandler);
		// The observer is registered here as well as in RegisterObserver; callers pairing
		// RegisterObserver with UnregisterObserver should account for this first registration.
		ResponseHandler.register(mBillingPurchaseObserver);

        // Check for billing availability
		if (!mBillingService.checkBillingSupported()) {
			// Logged even without debug so a missing billing service is visible;
			// m_bBillingSupported stays false until onBillingSupported reports otherwise.
			Log.d(DEBUG_TAG, "Billing not supported");
		} else {
			// We know here billing is supported
			m_bBillingSupported = true;

			if( AppConfig.isDebugEnabled() )
				Log.d(DEBUG_TAG, "Billing IS supported");
		}
	}

	public void RegisterObserver() {
		ResponseHandler.register(mBillingPurchaseObserver);
	}

	public void UnregisterObserver() {
		ResponseHandler.unregister(mBillingPurchaseObserver);
	}

	public void CleanUp() {
		// Unbind from billing service
		mBillingService.unbind();
		m_MainActivity = null;
	}

	/**
	 * If you need to restore application state to a previous state, you 
	 * can call the RestoreTransactions method as part of the restore flow.  
	 * An example of this type of action might be part of a user's move 
	 * to a new device or a reinstallation of an application.
	 * 
	 * @param	foceServerSync	If true then contacts the server and downloads
	 *							new transactions before m_MainActivity restores.
	 */
	public void restoreDatabase(boolean foceServerSync) {
		// Holding the class lock keeps the forced flag and the restore request consistent with the
		// response callback, which takes the same lock.
		synchronized(GoogleIAPActivity.class) {
			m_bWasForcedRestore = foceServerSync;
			if( AppConfig.isDebugEnabled() )
				Log.d(DEBUG_TAG, "restoreDatabase(): Force server sync = "+foceServerSync);
	
			if( foceServerSync ) {
				// Contacts server and downloads new transactions.
				mBillingService.restoreTransactions();
				if( AppConfig.isDebugEnabled() )
					Log.d(DEBUG_TAG, "restoring transactions");
			} else {
				// Without a server sync, states come only from the local purchase database.
				restoreLocalTransactions();
			}
		}
	}
	
	/** 
	 * Before m_MainActivity can bill a user for in-app purchases, they must have a Google 
	 * Account set up on their device. In order to make sure that the user has
	 * a Google Account, check for its presence before starting a purchase.
	 * @return boolean indicating whether the user has a Google Account set up
	 *         on their device.
	 */
	private boolean checkAccountsPresent() {
		AccountManager accountManager = AccountManager.get(m_MainActivity);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		// A device with zero Google accounts is treated as unable to purchase.
		return accounts.length != 0;
	}

	/**
	 * Asks the BillingService to purchase the item with the given sku.
	 * Reports a failed purchase if no Google account is present.
	 * 
	 */
	public void MakeRequestPurchase(String sku, String developerPayload) {
		if( AppConfig.isDebugEnabled() )
			Log.d(DEBUG_TAG, "[BILLING] >>>>> GoogleIAPActivity::MakeRequestPurchase() : sku = "+ sku 
					+ ", developerPayload = " + developerPayload);

		try {
			if( !checkAccountsPresent() ) {
				// State 5 is reported to IAPManager when no account is present, and also when the
				// purchase request throws.
				IAPManager.PurchaseResponse(sku, 5);
			} else {
				// buy action
				if( !mBillingService.requestPurchase(sku, developerPayload) ) {
					// A false return only logs; no PurchaseResponse is sent, so callers get no
					// result for this sku.
					Log.d(DEBUG_TAG, "Requested ID is not valid");
				}
			}
		} catch (Exception e) {
			IAPManager.PurchaseResponse(sku, 5);
			if( AppConfig.isDebugEnabled() )
				Log.d(DEBUG_TAG, "MakeRequestPurchase crashed! The phone doesn't have a google account attached to market");
		}
	}

	
	/** 
	 * Used to restore all the product states and updates the default product sets.
	 */
	public void restoreLocalTransactions() {
		if( AppConfig.isDebugEnabled() )
			Log.d(DEBUG_TAG, "restoreLocalTransactions()");
		
		String[] iap_list = IAPManager.getIAPList();
		for (int i=0; i<iap_list.length; i++) {
			restoreLocalTransaction(iap_list[i]);
		}
	}

	/**
	 * Used to restore one product state
	 * 
	 * @param productId
	 */
	public void restoreLocalTransaction(String productId) {
		if( AppConfig.isDebugEnabled() )
			Log.d(DEBUG_TAG, "restoreLocalTransaction() : productId = " + productId);

		IAPManager.IAPProductData	prod = IAPManager.getProductById(productId);
		
		// Unknown products (prod == null) are still looked up; only known products that are not
		// maintained are skipped.
		if (prod != null && !prod.isMaintained) {
			if( AppConfig.isDebugEnabled() )
				Log.d(DEBUG_TAG, "Only maintained products can be restored");
			return;
		}

		// All PurchaseDatabase access in this class is serialized on its class lock, and each call
		// opens and closes its own instance.
		synchronized (PurchaseDatabase.class) {
			PurchaseDatabase	purchaseDB = new PurchaseDatabase(m_MainActivity);
			if (purchaseDB != null) {
				int	productState = purchaseDB.getPurchaseState(productId);
				
				if( AppConfig.isDebugEnabled() )
					Log.d(DEBUG_TAG, "restoreLocalTransaction() : productState = "+productState);
				
				// -1 means the database has no row for this product; that case is reported as
				// state 6.
				if (productState != -1) {
					Consts.PurchaseState updateState = Consts.PurchaseState.valueOf(productState);
					if( updateState == Consts.PurchaseState.PURCHASED ) {
						if( AppConfig.isDebugEnabled() )
							Log.d(DEBUG_TAG, "restoreLocalTransaction() : PURCHASED");
						
						// PURCHASED maps to state 2, matching onPurchaseStateChange, so local and
						// server restores report alike.
						IAPManager.PurchaseResponse(productId, 2);					
						
						if( AppConfig.isNativeEnabled() )
							IAPManager.nativeRestoreTransactionCallback(productId);
						
					} else if (updateState == Consts.PurchaseState.CANCELED || updateState == Consts.PurchaseState.REFUNDED) {
						if( AppConfig.isDebugEnabled() )
							Log.d(DEBUG_TAG, "restoreLocalTransaction() : REFUNDED");
						
						// CANCELED and REFUNDED both map to state 3; any other stored state
						// reports nothing.
						IAPManager.PurchaseResponse(productId, 3);
					}
				} else {
					IAPManager.PurchaseResponse(productId, 6);
				}
				
				purchaseDB.close();
			}
		}
	}
	
    /**
     * Reads a static int field by name via reflection; any failure, including a missing field,
     * yields 0.
     */
    private static int getResID(String resname, Class<?> resclass) {
        int id = 0;
        try {
            Field field   = resclass.getField(resname);
               id     = field.getInt(null);
        } catch (Exception e) {
               // just return default value 0
        }
        return id;
    }
	
	public void initProductInfos() {		
		// Arrays are sized to the full product count; only the first currentProduct entries are
		// filled.
		String[]	iapIds = new String[IAPManager.getProducts().size()];
		String[]	iapLocalIds = new String[IAPManager.getProducts().size()];
		String[]	iapTitles = new String[IAPManager.getProducts().size()];
		String[]	iapDescriptions = new String[IAPManager.getProducts().size()];
		String[]	iapPrices = new String[IAPManager.getProducts().size()];
		
		int id;
		int	currentProduct = 0;
		
		boolean all_ok = true;
		
		for (IAPManager.IAPProductData product : IAPManager.getProducts()) {
			// Resource names are reduced_id plus a suffix, e.g. reduced_id "gold" gives
			// "gold_title".
			id = IAPManager.getIdentifier(product.reduced_id + "_" + STR_TITLE, "string");
			if (id == 0) {
				if (!IAPManager.isNativeEnabled())
					Log.e(DEBUG_TAG, "String "+product.reduced_id+"_"+STR_TITLE+" not found. Make sure you added strings_iap _products.xml in res/values folder");
			} else {
				product.title = m_MainActivity.getString(id);
			}
			
			id = IAPManager.getIdentifier(product.reduced_id + "_" + STR_DESCRIPTION, "string");
			if (id == 0) {
				if (!IAPManager.isNativeEnabled())
					Log.e(DEBUG_TAG, "String "+product.reduced_id+"_"+STR_DESCRIPTION+" not found. Make sure you added strings_iap _products.xml in res/values folder");
			} else {
				product.description = m_MainActivity.getString(id);
			}

			id = IAPManager.getIdentifier(product.reduced_id + "_" + STR_PRICE, "string");
			if (id == 0) {
				if (!IAPManager.isNativeEnabled())
					Log.e(DEBUG_TAG, "String "+product.reduced_id+"_"+STR_PRICE+" not found. Make sure you added strings_iap _products.xml in res/values folder");
			} else {
				product.price = m_MainActivity.getString(id);
			}
			
			// all_ok latches false: once one product lacks a field, no later product is copied and
			// no details are sent.
			all_ok = all_ok && product.reduced_id != null && product.id != null && product.title != null && product.description != null && product.price != null;
			
			if (all_ok) {
				iapLocalIds[currentProduct] = product.reduced_id;
				iapIds[currentProduct] = product.id;
				iapTitles[currentProduct] = product.title;
				iapDescriptions[currentProduct] = product.description;
				iapPrices[currentProduct] = product.price;

				currentProduct++;
			}
		}
		
		if (all_ok) {
			// Only called when every product has all five fields, so the arrays are completely
			// filled.
			IAPManager.setAllIAPProductDetails(iapIds, iapLocalIds, iapPrices, iapTitles, iapDescriptions, " ", " ");
		} else {
			if( AppConfig.isDebugEnabled() )
				Log.e(DEBUG_TAG, "IAP Products not set up properly");
		}

		if( AppConfig.isDebugEnabled() ){
			for (int i=0; i < IAPManager.getProducts().size(); i++ ){
				IAPManager.IAPProductData	product = IAPManager.getProducts().get(i);

				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].id=" + product.id);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].reduces_is=" + product.reduced_id);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].title=" + product.title);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].descriptions=" + product.description);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].price=" + product.price);
			}
		}
	}

	/**
	 * This is used to get the order id from the purchase database 
	 * 
	 * @param	productId
	 * 
	 * @return  String with order id if found or NULL if not found
	 */
	public String getOrderId(String productId){
		String orderID = null;
		synchronized (PurchaseDatabase.class) {
			PurchaseDatabase	purchaseDB = new PurchaseDatabase(m_MainActivity);
			if (purchaseDB != null) {
				orderID = purchaseDB.getPurchaseOrderId(productId);
				purchaseDB.close();
			}
			// Returns null when no order id is stored for productId.
			return orderID;
		}
	}
	
	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
	 * messages to this application so that we can update the UI.
	 */
	private class BillingPurchaseObserver extends PurchaseObserver {
		public BillingPurchaseObserver(Handler handler) {
			super(m_MainActivity, handler);
			if( AppConfig.isDebugEnabled() )
				Log.d(DEBUG_TAG, "BillingPurchaseObserver creation");
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (AppConfig.isDebugEnabled()) {
				Log.d(DEBUG_TAG, "onBillingSupported() supported: " + supported);
			}
			// Overrides the result of checkBillingSupported in Initialize once the service
			// answers.
			m_bBillingSupported	= supported;
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {

			if( AppConfig.isDebugEnabled() )
				Log.d(DEBUG_TAG, "[BILLING] >>>>> onPurchaseStateChange() purchaseState = "+purchaseState+", itemId = "+itemId+", quantity= "+quantity+", purchaseTime= "+purchaseTime+", developerPayload= "+developerPayload);           

			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				if( AppConfig.isDebugEnabled() )
					Log.d(DEBUG_TAG, "!!!!!!! PURCHASED");

				IAPManager.PurchaseResponse(itemId, 2);

			} else if(purchaseState == Consts.PurchaseState.REFUNDED || purchaseState == Consts.PurchaseState.CANCELED) {
				if( AppConfig.isDebugEnabled() )
					Log.d(DEBUG_TAG, "!!!!!!! ---CANCEL----REFUNDED---- ");

				IAPManager.PurchaseResponse(itemId, 3);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			synchronized(GoogleIAPActivity.class) {
				if (responseCode == Consts.ResponseCode.RESULT_OK) {
					if( AppConfig.isDebugEnabled() ) 
						Log.d(DEBUG_TAG, "onRestoreTransactionsResponse(): completed RestoreTransactions request");

					// Clearing the flag before the nested restoreDatabase(false) keeps this from
					// running twice; the nested call reenters the lock this thread already holds.
					if( m_bWasForcedRestore ) {
						m_bWasForcedRestore = false;
						
						// After a forced server sync, restore the states from the local database
						restoreDatabase(false);
					}

					IAPManager.onRestoreSucceded();

				} else {
					if( AppConfig.isDebugEnabled() ) 
						Log.d(DEBUG_TAG, "onRestoreTransactionsResponse(): RestoreTransactions error: " + responseCode);

					IAPManager.onRestoreFailed();
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			if( AppConfig.isDebugEnabled() )
				Log.d(DEBUG_TAG, "onRequestPurchaseResponse(): " + request.mProductId + ": " + responseCode);

			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				if( AppConfig.isDebugEnabled() ) 
					Log.d(DEBUG_TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				if( AppConfig.isDebugEnabled() ) 
					Log.d(DEBUG_TAG, "user canceled purchase");

				// User cancel is reported as 0 and any other non-OK code as 1; RESULT_OK reports
				// nothing here because the outcome arrives through onPurchaseStateChange.
				IAPManager.PurchaseResponse(request.mProductId, 0);

			} else {					
				if( AppConfig.isDebugEnabled() ) 
					Log.d(DEBUG_TAG, "purchase failed");

				IAPManager.PurchaseResponse(request.mProductId, 1);
			}
		}
	}
	
	// suffixes of the string resource names holding product data
	private static final String					STR_PRICE				= "price";	// price of article
	private static final String					STR_TITLE				= "title";	// title of article
	private static final String					STR_DESCRIPTION			= "description"; // description of artcle

}
