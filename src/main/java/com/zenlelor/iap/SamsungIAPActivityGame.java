/*
 * Connects the game's purchase manager, IAPManagerMain, to the Plasma store library. Initialize
 * builds the Plasma client and loads cached product states. After that, initProductInfos,
 * restoreDatabase and MakeRequestPurchase post requests to a Handler, and the Plasma callbacks in
 * this class receive the replies. Item replies fill prices and product data, purchase-list replies
 * rebuild the per-product state array, and a finished purchase starts a background task that
 * checks the purchase ticket's verify URL. States are saved to SharedPreferences and results go
 * back through IAPManagerMain.PurchaseResponse. Initialize must run before the request and
 * preference methods, because they use the Plasma client, Handler and activity it sets.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Initialize registers this object as its own Plasma listener, so the four on... callbacks below
 * answer the requests this object posts. Several fields are static and therefore shared by every
 * instance.
 */
public class SamsungIAPActivityGame implements PlasmaListener
{
	private static final String TAG = "SamsungIAPActivity";
	
	/**
	 * Passed as-is to the Plasma constructor to choose the item group this client queries.
	 */
	private static final String __ITEM_GROUP_ID = "100000030079";
    /**
     * Used as the count argument of both item-list requests, together with a start value of 1.
     */
    private static final int __ITEM_LIST_REQUEST_COUNT = 15;
    
	private Plasma __plasma = null;
	/**
	 * Incremented inside each posted request, so every Plasma request gets its own transaction id.
	 * The callbacks only log the id they get back.
	 */
	private int __transactionId = 0;
	private ArrayList<ItemInformation> __itemInformationList = null;
	private ArrayList<PurchasedItemInformation> __purchasedItemInformationList = null;
	/**
	 * Set in onPurchaseItemInitialized. verifyWithServer later reads it on a background thread to
	 * build the verify URL and to name the item it reports.
	 */
	private PurchaseTicket __purchaseTicket = null;
	/**
	 * Created in Initialize on the thread that calls it. Every Plasma request is posted here, so
	 * all of them run on that thread's looper.
	 */
	public static Handler mHandler;
	private static Activity mainActivity;

	/**
	 * Lets the failure branches report an item even when the callback delivers neither a ticket
	 * nor item information.
	 */
	private String lastRequestedId = null;
	private static String FMK_SAMSUNG_PREFS = "FMK_PREFS";
	/**
	 * The code uses position i here as the same index into m_pIAPPrices, m_pProducstState and
	 * IAPManagerMain's product list.
	 */
	static String[] m_pIAPIids = null;
	private String[] m_pIAPPrices = null;
	/**
	 * Per-product state. It is 0 after a reset or when no value is saved, 1 for a purchased
	 * maintained product and 2 for a purchased product that is not maintained. It is saved under
	 * each product id.
	 */
	private int[] m_pProducstState = null;
	
	//Item information retries
	private static int MAX_NB_OF_RETRIES = 2;	//Maximum retries number in case of failure
	/**
	 * Static and never reset here, so item-information failures get at most two retries per
	 * process in total.
	 */
	private static int itemInfoRetries = 0;		//Current retry number
	
	//Item restore retries
	private static int itemRestoreRetries = 0;
	
	/**
	 * Built lazily by initConnection and reused for every verification.
	 */
	static DefaultHttpClient mHTTPClient = null; 
	/**
	 * A single shared GET request whose URI is replaced before each verification.
	 */
	static HttpGet getRequest = new HttpGet();
	
	/* Init tasks : Get product list and products informations */
	public void Initialize(Activity _activity)
	{
		if(AppConfigGame.debugging == true) Log.d(TAG, "Initialize()");
		mainActivity = _activity;
		
		// The developer flag is 1 for development builds and 0 otherwise. The library's own
		// progress dialog is turned off.
		__plasma = new Plasma(__ITEM_GROUP_ID, mainActivity);
		__plasma.setPlasmaListener(this);
		__plasma.setDeveloperFlag(AppConfigGame.developementBuild ? 1 : 0);
		__plasma.setShowProgressDialog(false);
		
		__itemInformationList = new ArrayList<ItemInformation>();
		__purchasedItemInformationList = new ArrayList<PurchasedItemInformation>();
		
		// Requests posted to this Handler run on the looper of the thread calling Initialize,
		// whichever thread later triggers them.
		mHandler = new Handler();
		
		// A null id list disables the market and leaves m_pIAPPrices and m_pProducstState
		// unallocated.
		m_pIAPIids = IAPManagerMain.getIAPList();
		//If there is no IAP in the game, disable the market
		if(m_pIAPIids == null)
		{
			AppConfigGame.DISABLE_MARKET = true;
		}
		else
		{	
			// loadPrefs allocates m_pProducstState and fills it from saved values before any store
			// reply arrives, so cached states are available at startup.
			loadPrefs();
			m_pIAPPrices = new String[m_pIAPIids.length];
		}
	}
		
    /**
     * Reply to initProductInfos. Status 0 with a list copies the items and copies each known
     * item's price, name and description into the matching IAPManagerMain product. Any other
     * status retries while the network is available and fewer than MAX_NB_OF_RETRIES retries have
     * been made.
     */
    @Override
    public void onItemInformationListReceived(int transactionId, int statusCode,
            ArrayList<ItemInformation> itemInformationList)
    {
		if(AppConfigGame.debugging == true)
		{
        	Log.d(TAG,"onItemInformationListReceived(): transactionId = " + transactionId + ", statusCode = " + statusCode);
        	if(itemInformationList != null)
        	{
				Log.d(TAG,"onItemInformationListReceived(): itemInformationList.size() = " + itemInformationList.size());
			}
			else
			{
				Log.d(TAG,"onItemInformationListReceived(): itemInformationList == null");
			}
		}
		
	    switch(statusCode)
        {
            case 0:
            {
            	if(itemInformationList != null)
            	{
                    // Cleared before refilling so the cache holds only the latest reply. Status 0
                    // with a null list leaves everything untouched.
                    __itemInformationList.clear();
					for(int i=0; i<itemInformationList.size(); i++)
	                {
						ItemInformation item = itemInformationList.get(i);
						__itemInformationList.add(item);
						if(AppConfigGame.debugging == true)
						{
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getCurrencyUnit() = " + item.getCurrencyUnit());
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getCurrencyUnitHasPenny() = " + item.getCurrencyUnitHasPenny());
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getCurrencyUnitPrecedes() = " + item.getCurrencyUnitPrecedes());
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getItemDescription() = " + item.getItemDescription());
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getItemId() = " + item.getItemId());
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getItemName() = " + item.getItemName());
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getItemPrice() = " + item.getItemPrice());
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getReserved1() = " + item.getReserved1());
	                    	Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", getReserved2() = " + item.getReserved2());
	                    }
	
	                    // Store items whose id is not in m_pIAPIids get -1. They are kept only in
	                    // __itemInformationList.
	                    int j = getProductIndex(item.getItemId());
	                    if(AppConfigGame.debugging == true) Log.d(TAG,"onItemInformationListReceived(): item = " + i + ", j = " + j);
	                    if(j != -1)
	                	{
	                		// The price is stored as text twice: in m_pIAPPrices, which
	                		// getPricingInfo hands on, and in the product's price field.
	                		m_pIAPPrices[j] = new String("" + item.getItemPrice());
	                
	                		IAPManagerMain.IAPProductData product = IAPManagerMain.PRODUCTS.get(j);
	                		product.title = item.getItemName();
				            product.description = item.getItemDescription();
				            product.price = "" + item.getItemPrice();
	                    }
	                }
	            }
                
                break;
            }
            
            default:
            {
            	Log.d(TAG,"onItemInformationListReceived(): Failed to retrieve the item list");
            	//Retry : Items information 
            	if(IAPManagerMain.isNetworkAvailable() && itemInfoRetries < MAX_NB_OF_RETRIES)
            	{
            		Log.d(TAG,"onItemInformationListReceived(): Retry");
            		itemInfoRetries++;
            		initProductInfos();
            	}
            }
        }
    }

    /**
     * Reply to restoreDatabase. Status 0 with a list rebuilds every product state from this reply,
     * reports maintained products and saves the states. Failures retry restoreDatabase under the
     * same limit, using their own counter.
     */
    @Override
    public void onPurchasedItemInformationListReceived(int transactionId,
            int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList)
    {
    	if(AppConfigGame.debugging  == true)
    	{
    		Log.d(TAG,"onPurchasedItemInformationListReceived(): transactionId = " + transactionId + ", statusCode = " + statusCode);
    		if(purchasedItemInformationList != null)
    		{
    			Log.d(TAG,"onPurchasedItemInformationListReceived(): purchasedItemInformationList.size() = " + purchasedItemInformationList.size());
    		}
    		else
    		{
    			Log.d(TAG,"onPurchasedItemInformationListReceived(): purchasedItemInformationList == null");
    		}
    	}
    	
        switch(statusCode)
        {
            case 0:
            {
                if(purchasedItemInformationList != null)
                {
                	//Reset every product state
                    __purchasedItemInformationList.clear();
                    // States are reset first, so a product missing from the reply ends at 0
                    // instead of keeping its loaded or saved value.
                    for(int i=0;i<m_pIAPIids.length;i++)
                	{
                		m_pProducstState[i] = 0;
                	}
                	
                	//Parse the item list:
                	//Products found in the list get state 2 (consumable) or 1 (maintained product)
                    for(int i=0; i<purchasedItemInformationList.size(); i++)
                    {
                    	PurchasedItemInformation item = purchasedItemInformationList.get(i);
                    	__purchasedItemInformationList.add(item);
                    	
                        if(AppConfigGame.debugging  == true)
	                    {
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getCurrencyUnit() = " + item.getCurrencyUnit());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getCurrencyUnitHasPenny() = " + item.getCurrencyUnitHasPenny());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getCurrencyUnitPrecedes() = " + item.getCurrencyUnitPrecedes());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getItemDescription() = " + item.getItemDescription());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getItemId() = " + item.getItemId());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getItemName() = " + item.getItemName());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getItemPrice() = " + item.getItemPrice());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getReserved1() = " + item.getReserved1());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getReserved2() = " + item.getReserved2());
                        	Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", getPaymentId() = " + item.getPaymentId());
	                    }
	
	                    int j = getProductIndex(item.getItemId());
	                    if(AppConfigGame.debugging  == true) Log.d(TAG,"onPurchasedItemInformationListReceived(): item = " + i + ", j = " + j);
	                    if(j != -1)
	                    {
	                        if(IAPManagerMain.getProducts().get(j).isMaintained == false)
                            {
		                        m_pProducstState[j] = 2;
                            }
                            else
                            {
	                            m_pProducstState[j] = 1;
	                        }
	                    }
                    }
                    
                    //Send maintained products state to IAPManagerMain
                    for(int i = 0; i < m_pIAPIids.length ; i++)
					{
						// Only maintained products are reported here: state 1 is sent as 2 and any
						// other state as 3. For example, a maintained product absent from the
						// reply is sent as 3. Non-maintained products change only in the array.
						if(IAPManagerMain.getProducts().get(i).isMaintained == true)
						{
							IAPManagerMain.PurchaseResponse(m_pIAPIids[i], m_pProducstState[i]==1 ? 2 : 3);
						}
					}
					
					// Saved after every state is set, so the next loadPrefs starts from this
					// reply.
					savePrefs();
                }
                break;
            }
            default:
            {
            	Log.d(TAG,"onPurchasedItemInformationListReceived(): Failed to retrieve the purchase list");
            	//Retry to restore PURCHASE
            	if(IAPManagerMain.isNetworkAvailable() && itemRestoreRetries < MAX_NB_OF_RETRIES)
            	{
            		Log.d(TAG,"onPurchasedItemInformationListReceived(): Retry");
            		itemRestoreRetries++;
            		restoreDatabase();
            	}
            }
        }
    	
    }

    /**
     * Receives the purchase ticket for a MakeRequestPurchase request. The ticket is stored
     * whatever the status, and verifyWithServer needs it, so it must arrive before
     * onPurchaseItemFinished reports status 0. Status 0 reports nothing here. Status 100 reports
     * code 0 and any other status code 1, using the ticket's item or else lastRequestedId.
     */
    @Override
    public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket)
    {
    	__purchaseTicket = purchaseTicket;
    	
    	if(AppConfigGame.debugging  == true)
		{
        	Log.d(TAG,"onPurchaseItemInitialized(): transactionId = " + transactionId + ", statusCode = " + statusCode);
        	if(purchaseTicket != null)
        	{
			    Log.d(TAG,"onPurchaseItemInitialized(): purchaseTicket.getItemId() = " + purchaseTicket.getItemId());
			    Log.d(TAG,"onPurchaseItemInitialized(): purchaseTicket.getParam1() = " + purchaseTicket.getParam1());
			    Log.d(TAG,"onPurchaseItemInitialized(): purchaseTicket.getParam2() = " + purchaseTicket.getParam2());
			    Log.d(TAG,"onPurchaseItemInitialized(): purchaseTicket.getParam3() = " + purchaseTicket.getParam3());
			    Log.d(TAG,"onPurchaseItemInitialized(): purchaseTicket.getPurchaseId() = " + purchaseTicket.getPurchaseId());
			    Log.d(TAG,"onPurchaseItemInitialized(): purchaseTicket.getVerifyUrl() = " + purchaseTicket.getVerifyUrl());
			}
		}
    	
        switch(statusCode)
        {
        	case 0:
            {
                break;
            }
            case 100:
            {
            	if(purchaseTicket != null)
            	{
            		IAPManagerMain.PurchaseResponse(purchaseTicket.getItemId(),0);
            	}
            	else
            	{
            		IAPManagerMain.PurchaseResponse(lastRequestedId,0);
            	}
            	
            	break;
            }
            default:
            {
            	if(purchaseTicket != null)
            	{
            		IAPManagerMain.PurchaseResponse(purchaseTicket.getItemId(),1);
            	}
            	else
            	{
            		IAPManagerMain.PurchaseResponse(lastRequestedId,1);
            	}
            }
        }
    }

    /**
     * Final purchase callback. Status 0 starts server verification, which reports the result
     * itself. Status 100 reports code 0 and any other status code 1, using the item information's
     * id or else lastRequestedId.
     */
    @Override
    public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation)
    {
    	if(AppConfigGame.debugging  == true)
		{
        	Log.d(TAG,"onPurchaseItemFinished(): transactionId = " + transactionId + ", statusCode = " + statusCode);
        	if(purchasedItemInformation != null)
    		{
				Log.d(TAG,"onPurchaseItemFinished(): getCurrencyUnit() = " + purchasedItemInformation.getCurrencyUnit());
				Log.d(TAG,"onPurchaseItemFinished(): getCurrencyUnitHasPenny() = " + purchasedItemInformation.getCurrencyUnitHasPenny());
				Log.d(TAG,"onPurchaseItemFinished(): getCurrencyUnitPrecedes() = " + purchasedItemInformation.getCurrencyUnitPrecedes());
				Log.d(TAG,"onPurchaseItemFinished(): getItemDescription() = " + purchasedItemInformation.getItemDescription());
				Log.d(TAG,"onPurchaseItemFinished(): getItemId() = " + purchasedItemInformation.getItemId());
				Log.d(TAG,"onPurchaseItemFinished(): getItemName() = " + purchasedItemInformation.getItemName());
				Log.d(TAG,"onPurchaseItemFinished(): getItemPrice() = " + purchasedItemInformation.getItemPrice());
				Log.d(TAG,"onPurchaseItemFinished(): getReserved1() = " + purchasedItemInformation.getReserved1());
				Log.d(TAG,"onPurchaseItemFinished(): getReserved2() = " + purchasedItemInformation.getReserved2());
				Log.d(TAG,"onPurchaseItemFinished(): getPaymentId() = " + purchasedItemInformation.getPaymentId());
			}
			else
			{
				Log.d(TAG,"onPurchaseItemFinished(): purchasedItemInformation == null");	
			}
		}
    	
        switch(statusCode)
        {
            case 0:
            {
        		// Verification does network I/O, so it runs in the task's background thread
        		// instead of in this callback.
        		new VerifyWithServerAsyncTask().execute();
                break;
            }
            case 100:
            {
            	if(purchasedItemInformation != null)
            	{
            		IAPManagerMain.PurchaseResponse(purchasedItemInformation.getItemId(),0);
            	}
            	else
            	{
            		IAPManagerMain.PurchaseResponse(lastRequestedId,0);
            	}
                            
                break;
            }
            default:
            {
            	if(purchasedItemInformation != null)
            	{
            		Log.d(TAG,"onPurchaseItemFinished(): default: purchasedItemInformation != null");
            		IAPManagerMain.PurchaseResponse(purchasedItemInformation.getItemId(),1);
            	}
            	else
            	{
            		Log.d(TAG,"onPurchaseItemFinished(): default: purchasedItemInformation == null");
            		IAPManagerMain.PurchaseResponse(lastRequestedId,1);
            	}
            }
        }
    }

	/* RESTORE */
	/**
	* Requests the list of purchased items to restore the purchases
	*/
	public void restoreDatabase()
	{
		if(AppConfigGame.debugging  == true) Log.d(TAG,"restoreDatabase()");
		
		//Send the request on the handler's thread
		mHandler.post(new Runnable() {
            @Override
            public void run() {
				__plasma.requestPurchasedItemInformationList(__transactionId++, 1, __ITEM_LIST_REQUEST_COUNT);
			}
		});
	}

	/* PURCHASE */
	/**
	* Initializes a purchase request. Launches the payment application popup.
	*/ 
	public void MakeRequestPurchase(final String itemId)
	{
		if(AppConfigGame.debugging  == true) Log.d(TAG,"MakeRequestPurchase() : itemId = " + itemId);
		// Set before posting, so any failure callback for this request can fall back to it.
		lastRequestedId = itemId; 
		//Send the request on the handler's thread
		mHandler.post(new Runnable() {
            @Override
            public void run() {
				__plasma.requestPurchaseItem(__transactionId++, itemId);
			}
		});
	}

	/* PRODUCTS DATA */
	/**
	* Gets Products information
	*/
	public void getPricingInfo() 
	{ 
		if(AppConfigGame.debugging  == true) Log.v(TAG,"getPricingInfo()");
		
		// Set IAP price and application description
		IAPManagerMain.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
	}

	/**
	* Requests the item information list from the store.
	* The result is handled in onItemInformationListReceived().
	*/
	public void initProductInfos()
	{
		if(AppConfigGame.debugging  == true) Log.v(TAG,"initProductInfos()");
		
		// The reply comes to onItemInformationListReceived, which may call this method again to
		// retry.
		mHandler.post(new Runnable() {
	            @Override
	            public void run() {
					__plasma.requestItemInformationList(__transactionId++, 1, __ITEM_LIST_REQUEST_COUNT);
			}
		});
	}

	/**
	 * Load preferences, to restore immediately the previous purchase state
	 * even if the payment application is not reachable
	 */
	public void loadPrefs()
	{
		if(AppConfigGame.debugging  == true) Log.d(TAG,"loadPrefs()");
		
		// Mode 0 is Context.MODE_PRIVATE. savePrefs uses the same file name, so both read and
		// write the same preferences.
		SharedPreferences settings = mainActivity.getSharedPreferences(FMK_SAMSUNG_PREFS , 0);
		if (settings != null && m_pIAPIids != null)
		{
			// Allocated only once and overwritten afterwards. Ids with no saved value load as 0.
			if(m_pProducstState == null) m_pProducstState = new int[m_pIAPIids.length];
			for(int i=0;i<m_pIAPIids.length;i++)
			{
				m_pProducstState[i] = settings.getInt(m_pIAPIids[i], 0);
			}
		}
	}

	/**
	 * Save product state in the preferences file
	 */
	public void savePrefs()
	{
		if(AppConfigGame.debugging  == true) Log.d(TAG,"savePrefs()");
		
		SharedPreferences settings = mainActivity.getSharedPreferences(FMK_SAMSUNG_PREFS , 0);
		if (settings != null)
		{
			// Each product id is the key and its state the value, the pairs that loadPrefs reads
			// back.
			SharedPreferences.Editor spEdit = settings.edit();
			if (m_pIAPIids != null)
			{
				for(int i=0;i<m_pIAPIids.length;i++)
				{
					spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]); 
				}
			}
			// commit writes synchronously on the calling thread, which can be the verification
			// background thread. Its boolean result is ignored.
			spEdit.commit();
		}
	}

	/**
	 * Convert the productID as String to the index of this productId in the m_pIAPIids
	 * @param  _id : the productId as String
	 */
	private int getProductIndex(String _id)
	{
		// Linear search that returns the first matching position or -1. For example, with ids {a,
		// b} and _id b it returns 1. _id is the receiver of equals, so it must not be null; null
		// entries in the list just never match.
		int iapId = -1;
		for(int i=0;i<m_pIAPIids.length;i++)
		{
			if (_id.equals(m_pIAPIids[i]))
			{
				iapId = i;
				break;
			}
		}
		return iapId;
	}
	
	/**
	 * Send the current state of all the products to IAPManagerMain
	 */
	public void checkProductsState()
	{
		for(int i=0;i<m_pIAPIids.length;i++)
		{
			if(AppConfigGame.debugging  == true) Log.v(TAG,"checkProductsState() : m_pProducstState["+i+"] = "+m_pProducstState[i]);
			// Same mapping as the restore callback (state 1 sent as 2, others as 3), but applied
			// to every product, including non-maintained ones.
			IAPManagerMain.PurchaseResponse(m_pIAPIids[i], m_pProducstState[i]==1 ? 2:3);
		}
	}


	/*************************************************************************/
	/************************** SERVER VERIFICATION **************************/
	/*************************************************************************/
	void initConnection() 
	{ 
		// The client is built once and kept in a static field; later calls return at once.
		if(mHTTPClient == null) 
		{ 
			HttpParams httpParams = new BasicHttpParams(); 
			// HTTP connects with 10seconds time
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			// Default connection socket 10seconds time
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only the http scheme on port 80 is registered, so a verify URL with another scheme
			// fails inside execute and ends in verifyWithServer's catch block.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// Uses a thread-safe connection manager, since the client is used from AsyncTask
			// background threads.
			mHTTPClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
		}
	}
		
	
	/**
	* Verify if "status" from the HTTP receipt is true.
	* The signature is not checked.
	* @param  response
	* @return true if status is true, false otherwize
	*/
	private boolean isStatusTrue(String response) 
	{ 
		boolean result = false;
		
		String temp = response;
	
		// Takes the text after the first "status", skips two characters past the next colon and
		// reads up to the next double quote. For example, ..."status":"true","id"... cuts out true
		// and returns true.
		int indexStart = temp.indexOf("status");
	    temp = temp.substring(indexStart);
	    indexStart = temp.indexOf(':')+2;
	    temp = temp.substring(indexStart);
	    int indexEnd = temp.indexOf('\"');
	    String status = temp.substring(0, indexEnd);
	    // The check uses contains on the cut-out value; anything else, including an empty cut,
	    // returns false.
	    if(status.contains("true"))
	    {
			Log.d(TAG,"isStatusTrue(): TRUE");
	        result = true;
	    }
	    else
	    {
			Log.d(TAG,"isStatusTrue(): FALSE");
	    }
	    
	    return result;
	}
	
	/**
	* Launch the server verification request
	*/
	private void verifyWithServer() 
	{ 
		String out = "";
		
		// The query string is made from the ticket's three params and purchase id, appended
		// exactly as the ticket returns them.
		String request_url = __purchaseTicket.getVerifyUrl();
		request_url += "?param1="+__purchaseTicket.getParam1();
		request_url += "&param2="+__purchaseTicket.getParam2();
		request_url += "&param3="+__purchaseTicket.getParam3();
		request_url += "&purchaseID="+__purchaseTicket.getPurchaseId();
		
		if(AppConfigGame.debugging  == true) Log.d(TAG,"verifyWithServer(): request_url = " + request_url + "###########");
		
		initConnection();
		try 
		{
			getRequest.setURI(new URI(request_url));
			HttpResponse resp = mHTTPClient.execute(getRequest);
			if(AppConfigGame.debugging  == true) Log.d(TAG,"verifyWithServer(): resp.getStatusLine().getStatusCode() = "+resp.getStatusLine().getStatusCode());
			// Only a 200 reply is read. Any other status leaves out empty, which is reported below
			// as code 1.
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			{
				InputStream in = resp.getEntity().getContent();
		        byte[] data = new byte[2048];
		        int size = 0;
		        int bytesRead = 0;
		        // Each read fills the buffer after the bytes already stored, and the loop stops
		        // when read returns 0 or -1. For example, reads of 300, 200 and then -1 give size
		        // 500. Once the buffer is full the requested length is 0 and the loop ends, so at
		        // most 2048 bytes are kept.
		        do
		        {
		            size += bytesRead;
		            bytesRead = in.read(data, size, data.length - size);
		        } while(bytesRead > 0);
		        
		        out="";
		        for(int i=0; i<size; i++)
		        {
					if(Integer.toHexString(0xFF & data[i]).length() == 1) out += "0";
		        	out += Integer.toHexString(0xFF & data[i]) + " ";
		        }

		        out="";			        
		        // Each byte becomes one char, which matches the text only for single-byte
		        // characters such as ASCII.
		        for(int i=0; i<size; i++)
		        {
		        	out += (char)data[i];
		        }
		    }
		} 
		catch (Exception e)
		{
			Log.d(TAG, "HTTP e:"+e.toString()); 
			// Failures in building the URI, executing the request or reading the body report code
			// 1 for the ticket's item.
			IAPManagerMain.PurchaseResponse(__purchaseTicket.getItemId(),1);
		}
		
		if(AppConfigGame.debugging  == true) Log.d(TAG,"verifyWithServer(): out = " + out + "#############");
		
		// The "status" of the receipt is checked in isStatusTrue()
		if(out.length() == 0)
		{
			// Empty text reports code 1. This covers a non-200 reply, an empty body or a caught
			// exception.
			IAPManagerMain.PurchaseResponse(__purchaseTicket.getItemId(),1);
		}
		else if(isStatusTrue(out))
		{
			// A confirmed purchase stores 1 for maintained and 2 for other products, the same
			// values the restore callback writes. The states are saved before code 2 is reported.
			int j = getProductIndex(__purchaseTicket.getItemId());
			m_pProducstState[j] = IAPManagerMain.getProducts().get(j).isMaintained ? 1 : 2;
			savePrefs();
			
			IAPManagerMain.PurchaseResponse(__purchaseTicket.getItemId(),2);
		}
		else
		{
			IAPManagerMain.PurchaseResponse(__purchaseTicket.getItemId(),1);
		}
	}
	
	/**
	 * Runs verifyWithServer on AsyncTask's background thread. The task returns nothing, so every
	 * result reaches IAPManagerMain from that thread through PurchaseResponse.
	 */
	private class VerifyWithServerAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			verifyWithServer();
			return null;
		}
	}

}
