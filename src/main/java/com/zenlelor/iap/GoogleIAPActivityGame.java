package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * see {@link GoogleIAPActivity}
 * 
 *
 */
public class GoogleIAPActivityGame implements IAPManager.ResponseDelegate {

	private static final String	TAG = "GoogleIAPActivity";
	
	private static Activity	mainActivity;
	private static String	FMK_GOOGLE_PREFS = "FMK_PREFS";
	
	/**
	 * Static, so it is shared across instances; Initialize replaces it with the list from
	 * IAPManagerMain.
	 */
	static String[]	m_pIAPIids = null;
	private String[] m_pIAPPrices = null;
	// per-product state stored in FMK_PREFS, 1 means purchased
	private int[]	m_pProducstState = null;
	
	// Used in case we didn't receive the id of the product for the callbacks
	private String lastRequestedId = null;
	
	int	prID = 0;
	
	public void Initialize(Activity game) {
		if( AppConfigGame.debugging )
			Log.d(TAG, "[GoogleIAPActivity] Initialize()");
	
		if (AppConfigGame.debugging) {
			IAPManager.setDebugEnabled(true);
		} else {
			IAPManager.setDebugEnabled(false);
		}
		
		IAPManager.onCreate(game);
		
		// This instance becomes the delegate that receives IAPManager purchase results.
		IAPManager.setResponseDelegate(this);
		
		if( AppConfigGame.debugging )
			Log.d(TAG, "Initialize()");
		
		mainActivity = game;

		m_pIAPIids = IAPManagerMain.getIAPList();
		
		// loadPrefs needs mainActivity and m_pIAPIids, so both are set before this call.
		loadPrefs();
		
		m_pIAPPrices = new String[m_pIAPIids.length];
	}

	@Override
	public void PurchaseReceiptResponse(String productId, String purchaseReceipt) {
	}

	@Override
	public void PurchaseResponse(String productId, int state) {
		if (AppConfigGame.debugging) {
			Log.d(TAG, "called PurchaseResponse with params productId: \"" + productId +"\" lastRequestedId: \"" + lastRequestedId + "\" and state: " + state + ";");
		}
		
		switch (state) {
		case 0:
			// An empty productId falls back to the sku from the last MakeRequestPurchase; a null
			// productId would throw here.
			if (productId.equalsIgnoreCase("")) {
				IAPManagerMain.PurchaseResponse(lastRequestedId, 0);
			} else {
				IAPManagerMain.PurchaseResponse(productId, 0);
			}
			break;
		case 2:
		case 7:
			// States 2 and 7 both count as purchased. An id missing from m_pIAPIids gives index -1
			// and throws ArrayIndexOutOfBoundsException before anything is saved.
			m_pProducstState[getProductIndex(productId)] = 1;
			savePrefs();
			
			IAPManagerMain.PurchaseResponse(productId, 2);
			break;
		case 3:
			IAPManagerMain.PurchaseResponse(productId, 3);
			break;
		default:
			// they don't have a product id
			if (productId.equalsIgnoreCase("")) {
				IAPManagerMain.PurchaseResponse(lastRequestedId, 1);
			} else {
				IAPManagerMain.PurchaseResponse(productId, 1);
			}
			break;
		}
	}
	
	/**
	 * Returns the first exact, case-sensitive match, or -1 when none is found.
	 */
	private int getProductIndex(String productId) {
		int	iapId = -1;
		
		for (int i = 0; i < m_pIAPIids.length; i++) {
			if (productId.equals(m_pIAPIids[i])) {
				iapId = i;
				break;
			}
		}
		
		return iapId;
	}

	@Override
	public void callIAPWithNetworkError() {
		Log.w(TAG, "called callIAPWithNetworkError()");
	}

	@Override
	public void setAllIAPProductDetails(String[] ids, String[] localIds, String[] prices, String[] titles, String[] descriptions, String currencyUnit, String appDesc) {
	}

	@Override
	public void setIAPList(String[] list, int count) {
	}

	@Override
	public void setIAPPricesAndApplicationDesc(String[] prices,	String appDescription) {
	}
	
	
	// ////////////////////////////////////////////////
	// Some functions to handle preferences saving
	// //////////////////////////////////////////////
	public void loadPrefs() {
		if( AppConfigGame.debugging )
			Log.d(TAG, "loadPrefs()");
			
		SharedPreferences	spParent;
		
		spParent	= mainActivity.getSharedPreferences(FMK_GOOGLE_PREFS, android.content.Context.MODE_PRIVATE);
		// Returns early when the ids are not loaded yet, leaving m_pProducstState null.
		if (spParent == null || m_pIAPIids == null)
			return;
		if (m_pProducstState == null) {
			m_pProducstState = new int[m_pIAPIids.length];
		}
		for (int i = 0; i < m_pIAPIids.length; i++) {
			// Products never saved default to 0, which means not purchased.
			m_pProducstState[i] = spParent.getInt(m_pIAPIids[i], 0);
		}
	}

	public void savePrefs() {
		if( AppConfigGame.debugging )
			Log.d(TAG, "savePrefs()");
		
		SharedPreferences	spParent;
		SharedPreferences.Editor	spEdit;
		spParent	= mainActivity.getSharedPreferences(FMK_GOOGLE_PREFS, android.content.Context.MODE_PRIVATE);
		if (spParent == null)
			return;
		spEdit = spParent.edit();
		if (m_pIAPIids != null) {
			for (int i = 0; i < m_pIAPIids.length; i++) {
				// Writes every product state, so m_pProducstState must be as long as m_pIAPIids.
				spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]);
			}
		}
		// commit writes synchronously and blocks the calling thread until it finishes.
		spEdit.commit();
	}

	
	// ////////////////////////////////////////////////
	// Real stuff
	// //////////////////////////////////////////////
	public void start(RelativeLayout rl) {
		IAPManager.onStart();
		
		if (AppConfigGame.developementBuild) {
			// The developer build flag is passed straight to IAPManager.Init.
			IAPManager.Init(true);
		} else {
			IAPManager.Init(false);
		}
	}
	
	public void stop() {
		IAPManager.onStop();
	}
	
	public void pause() {
		IAPManager.onPause();
	}
	
	public void resume() {
		IAPManager.onResume();
	}
	
	public void destroy() {
		IAPManager.onDestroy();
	}
	
	/**
	 * If you need to restore application state to a previous state, you 
	 * can call the RestoreTransactions method as part of the restore flow.  
	 * An example of this type of action might be part of a user's move 
	 * to a new device or a reinstallation of an application.
	 */
	public void restoreDatabase() {
		if( AppConfigGame.debugging )
			Log.d(TAG, "restoring transactions");
			
		IAPManager.RestorePurchases();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IAPManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks the IAPManager to purchase the item with the given sku and
	 * remembers it for callbacks that come without a product id.
	 * 
	 * @param	sku	it is product id on google play
	 */
	public void MakeRequestPurchase(String sku, String developerPayload) {
		if( AppConfigGame.debugging )
			Log.d(TAG, "[BILLING] >>>>> GoogleIAPActivity::MakeRequestPurchase() : sku = "+ sku 
					+ ", developerPayload = " + developerPayload);

		// Remembered for results that arrive with an empty product id.
		lastRequestedId = sku;
		IAPManager.RequestProduct(sku, developerPayload);
	}
	
	/** 
	 * Used to restore all the product states and updates the default product sets.
	 */
	public void restoreLocalTransactions() {
		if( AppConfigGame.debugging )
			Log.d(TAG, "restoreLocalTransactions()");
		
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
		if( AppConfigGame.debugging )
			Log.d(TAG, "restoreLocalTransaction() : productId = " + productId);
	}
	
	public static void initProductInfos() {
		if( AppConfigGame.debugging ){
			for (int i=0; i < IAPManagerMain.PRODUCTS.size(); i++ ){
				IAPManagerMain.IAPProductData	product = IAPManagerMain.PRODUCTS.get(i);

				Log.v(TAG, "PRODUCTS[" + i + "].id=" + product.id);
				Log.v(TAG, "PRODUCTS[" + i + "].reduces_is=" + product.reduced_id);
				Log.v(TAG, "PRODUCTS[" + i + "].title=" + product.title);
				Log.v(TAG, "PRODUCTS[" + i + "].descriptions=" + product.description);
				Log.v(TAG, "PRODUCTS[" + i + "].price=" + product.price);
			}
		}
	}

}
