/*
 * Routes in-app purchase requests from the game, whether Java code or native code through JNI, to
 * the store back-end object that matches AppConfig.s_iapType, and routes the results back. All
 * state is static and shared: the host activity, the ordered PRODUCTS list, one back-end object
 * per store type, the last requested product id and an optional ResponseDelegate. onCreate must
 * run first because nearly every method uses mainActivity. After that, Init loads the product list
 * from resources, or InitFromNative defers to SetupProducts and SetupProductsDetails to supply it.
 * Results reach the game through PurchaseResponse and the other forwarders, which call the
 * delegate and, when enabled, the native callbacks.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class IAPManager
{
	/**
	 * Purchase state codes passed to PurchaseResponse. PurchaseResponse compares the raw numbers
	 * 0, 1, 2, 5, 6 and 7 rather than these names, so renumbering them would change its behaviour.
	 */
	public static final int CBPURCHASE_USERCANCELLED = 0;
	public static final int CBPURCHASE_FAILED = 1;
	public static final int CBPURCHASE_PURCHASED = 2;
	public static final int CBPURCHASE_REFUNDED = 3;
	public static final int CBPURCHASE_MRC_DEMO = 4;
	public static final int CBPURCHASE_NO_ACCOUNT_SET = 5;
	public static final int CBPURCHASE_NOT_BOUGHT = 6;
	public static final int CBPURCHASE_RESTORED = 7;
	/**
	 * SharedPreferences key holding the app version code saved by onRestoreSucceded;
	 * restorePurchaseData compares it with the installed version code to decide whether to force a
	 * server request.
	 */
	public static final String SP_KEY_VERSION_CODE = "namco_iap_version_code"; 
	

	private static final String DEBUG_TAG = "IAPManager";
	private static final String libVersion = "2.1.7";

	/**
	 * Init and SetupProductsDetails create only the back end that matches AppConfig.s_iapType, so
	 * the other fields stay null; every dispatcher below picks its field by the same s_iapType
	 * test.
	 */
	private static GoogleIAPActivity 	s_GoogleIAPActivity 	= null;
	private static GoogleIAPActivity_v3 s_GoogleIAPActivity_v3 = null;
	private static AmazonIAPActivityGame	s_AmazonIAPActivity 	= null;
	private static SamsungIAPActivity	s_SamsungIAPActivity 	= null;
	private static GamestickIAPActivity s_GamestickIAPActivity 	= null;
	private static NokiaxIAPActivity 	s_NokiaxIAPActivity 	= null;
	
	/**
	 * Set by onCreate and dereferenced by almost every method here, including preferences,
	 * resources, connectivity and dialogs, so onCreate must precede any other call.
	 */
	static Activity mainActivity;
	/**
	 * Makes Init and InitFromNative run once; onDestroy sets it back to false so a later Init can
	 * rebuild everything.
	 */
	public static boolean s_bInitialised = false;
	public static boolean s_bRestoreCalled = false;
	/**
	 * Returned by GetMarketCurrency for the deprecated v2 path and for store types without their
	 * own currency lookup.
	 */
	public static String s_szDefaultCurrency="";

	/**
	 * Set by RequestProduct once the market-disabled check passes, and cleared at the end of every
	 * PurchaseResponse. While it is non-null, PurchaseResponse shows result dialogs and sends
	 * native purchase or failure callbacks.
	 */
	private static String s_lastProductId = null;

	/**
	 * Filled only when native support is enabled at onCreate; otherwise GetFilesDirInternalPath
	 * returns null.
	 */
	private static String s_InternalDirectory = null;

    /**
     * Tag and attribute names that InitProductList looks for while parsing the iap_products XML
     * resource.
     */
    private static final String PRODUCTS_XML_PRODUCT_TAG = "product";
    private static final String PRODUCTS_XML_ID_ATTR = "id";
    private static final String PRODUCTS_XML_TYPE_ATTR = "type";
    private static final String PRODUCTS_XML_LOCAL_ID_ATTR = "localId";

	/**
	 * Positional order matters: RequestProduct(int) indexes it, getIAPList and getIAPLocalIds copy
	 * it in order, and SetupProductsDetails pairs its arrays with it by index.
	 */
	private static ArrayList<IAPProductData> PRODUCTS = new ArrayList<IAPProductData>();

	/**
	 * Installed by setResponseDelegate. Every forwarder checks it for null, so events are dropped
	 * without error while no delegate is set.
	 */
	private static ResponseDelegate responseDelegate = null;
	
	enum RestoreRequestType
	{
		FORCED_BY_USER,
		FORCED_BY_LIB,
		LOCAL
	}
	
	/**
	 * When native support is enabled, the native side is notified first and the internal files
	 * directory path is cached for GetFilesDirInternalPath.
	 */
	public static void onCreate(Activity act)
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onCreate()");
		
		mainActivity = act;

		if(AppConfig.isNativeEnabled()){
			nativeOnCreate();
			s_InternalDirectory = mainActivity.getFilesDir().getPath();
		}
	}
	
	/**
	 * The flag is set before nativeRequestSetup, so a repeated call made during setup returns
	 * early. Unlike Init, this builds no product list and no back end; SetupProducts and
	 * SetupProductsDetails do that.
	 */
	public static void InitFromNative(boolean developementEnabled)
	{
		if(s_bInitialised)
		{
			if(AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "IapManager already initialised");
			return;
		}
		s_bInitialised = true;
		AppConfig.setDevelopementMode(developementEnabled);

		nativeRequestSetup();
	}
	
	/**
	 * Passes the parallel key and value arrays to AppConfig, which pairs them by index.
	 */
	public static void SetupAppConfig(String[] arrKey , String[] arrValue)
	{
		AppConfig.SetupSettings(arrKey, arrValue);						
	}
	
	/**
	 * The three arrays are read at the same index up to arrProductsId.length, so the other two
	 * must be at least that long or an ArrayIndexOutOfBoundsException is thrown. A restorable
	 * value of exactly "maintained" gives isMaintained true, and any other string gives false.
	 * Clearing first makes a repeated call replace the list instead of adding to it. No back end
	 * is created here.
	 */
	public static void SetupProducts(String[] arrProductsId, String[] arrProductsLocalId, String[] arrRestorableProducts)
	{
		PRODUCTS.clear();
		for(int i = 0 ; i<arrProductsId.length; i++)
		{
			IAPProductData product = new IAPProductData(arrProductsId[i],arrProductsLocalId[i],arrRestorableProducts[i].equals("maintained") ? true : false);
			PRODUCTS.add(product);	
		}
		
		for(int i = 0; i < PRODUCTS.size(); i++)
		{
			Log.d(DEBUG_TAG,"PRODUCTS[" + i + "]=" + PRODUCTS.get(i).id);
		}
		Log.d(DEBUG_TAG,"DEVELOPEMENT=" + AppConfig.s_bDevelopementBuild);
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			Log.d(DEBUG_TAG,"BUILD TYPE GOOGLE");
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
			Log.d(DEBUG_TAG,"BUILD TYPE AMAZON");
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			Log.d(DEBUG_TAG,"BUILD TYPE SAMSUNG");
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK)
		{
			Log.d(DEBUG_TAG,"BUILD TYPE GAMESTICK");
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X)
		{
			Log.d(DEBUG_TAG,"BUILD TYPE NOKIA X");	
		}
    }
	
	/**
	 * Details are applied by PRODUCTS index, so each array must follow the order given to
	 * SetupProducts and be at least as long. Unlike Init, this does not check s_bDisableMarket
	 * before creating the back end. The back end must exist before initProductInfos, which calls
	 * into it. restorePurchaseData then returns early on its own if the market is disabled.
	 */
	public static void SetupProductsDetails(String[] arrProductsTitle, String[] arrProductsDescription, String[] arrProductsPrice)
	{
		for(int i = 0 ; i< PRODUCTS.size(); i++)
			PRODUCTS.get(i).SetDetails(arrProductsTitle[i], arrProductsDescription[i], arrProductsPrice[i]);
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) 
		{
			if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
			{
				s_GoogleIAPActivity = new GoogleIAPActivity();
				if(s_GoogleIAPActivity!=null)
					s_GoogleIAPActivity.Initialize(mainActivity);
				if(s_GoogleIAPActivity!=null)
					s_GoogleIAPActivity.RegisterObserver();
			}
			else
			{
				s_GoogleIAPActivity_v3 = new GoogleIAPActivity_v3();
				if( s_GoogleIAPActivity_v3 != null )
					s_GoogleIAPActivity_v3.Initialize( mainActivity );
			}
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) 
		{
			s_AmazonIAPActivity = new AmazonIAPActivityGame(mainActivity, true);
			if(s_AmazonIAPActivity!=null)
				s_AmazonIAPActivity.RegisterObserver();
		} 
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			s_SamsungIAPActivity = new SamsungIAPActivity();
			if(s_SamsungIAPActivity!=null)
				s_SamsungIAPActivity.Initialize(mainActivity);
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK)
		{		
			s_GamestickIAPActivity = new GamestickIAPActivity();
			if(s_GamestickIAPActivity!=null)
				s_GamestickIAPActivity.Initialize(mainActivity);
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X)
		{		
			s_NokiaxIAPActivity = new NokiaxIAPActivity();
			if(s_NokiaxIAPActivity!=null)
				s_NokiaxIAPActivity.Initialize(mainActivity);
		}

		initProductInfos();
		
		restorePurchaseData();	
	}
	
	/**
	 * InitProductData runs before the s_bDisableMarket test on purpose: InitProductList can set
	 * that flag when the cached product file is missing, and in that case no back end is created
	 * and no restore is attempted.
	 */
	public static void Init(boolean developementEnabled)
	{
		if(s_bInitialised)
		{
			if(AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "IapManager already initialised");
			return;
		}
		s_bInitialised = true;
				
		AppConfig.setDevelopementMode(developementEnabled);

		InitProductData();

		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "Init()");

		if(!AppConfig.s_bDisableMarket)
		{	
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
			{
				if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
				{
					s_GoogleIAPActivity = new GoogleIAPActivity();		
					if(s_GoogleIAPActivity!=null)
						s_GoogleIAPActivity.Initialize(mainActivity);
					if(s_GoogleIAPActivity!=null)
						s_GoogleIAPActivity.RegisterObserver();
				}
				else
				{
					s_GoogleIAPActivity_v3 = new GoogleIAPActivity_v3();		
					if( s_GoogleIAPActivity_v3 != null )
						s_GoogleIAPActivity_v3.Initialize( mainActivity );
				}
			}
			else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
			{
				s_AmazonIAPActivity = new AmazonIAPActivityGame(mainActivity, true);
				if(s_AmazonIAPActivity!=null)
					s_AmazonIAPActivity.RegisterObserver();
			}
			else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
			{
				s_SamsungIAPActivity = new SamsungIAPActivity();		
				if(s_SamsungIAPActivity!=null)
					s_SamsungIAPActivity.Initialize(mainActivity);
			}
			else if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK)
			{
				s_GamestickIAPActivity = new GamestickIAPActivity();		
				if(s_GamestickIAPActivity!=null)
					s_GamestickIAPActivity.Initialize(mainActivity);
			}
			else if(AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X)
			{
				s_NokiaxIAPActivity = new NokiaxIAPActivity();		
				if(s_NokiaxIAPActivity!=null)
					s_NokiaxIAPActivity.Initialize(mainActivity);
			}
			// This order is required: initProductInfos calls into the back end created just above,
			// and the restore runs last, once product infos are set up.
			initProductInfos();
		
			restorePurchaseData();
		}
	}
	
	/**
	 * Only the deprecated v2 object and the observer-based store back end register observers; this
	 * pairs with onStop, which unregisters them.
	 */
	public static void onStart()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onStart()");
		
		if(!AppConfig.s_bDisableMarket)
		{
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
			{
				if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
				{
					if(s_GoogleIAPActivity!=null)
					{
						s_GoogleIAPActivity.RegisterObserver();
					}
				}
			}
			else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
			{
				if(s_AmazonIAPActivity!=null)
				{
					s_AmazonIAPActivity.RegisterObserver();
				}
			}
		}
	}
	
	/**
	 * Mirrors onStart by unregistering the same observers, so no callbacks arrive while the
	 * activity is stopped.
	 */
	public static void onStop()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onStop()");
		
		if(!AppConfig.s_bDisableMarket)
		{
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
			{
				if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
				{
					if(s_GoogleIAPActivity!=null)
					{
						s_GoogleIAPActivity.UnregisterObserver();
					}
				}
			}
			else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
			{
				if(s_AmazonIAPActivity!=null)
					s_AmazonIAPActivity.UnregisterObserver();
			}
		}
	}
	
	public static void onPause()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onPause()");
	}
	
	/**
	 * Only one store type needs a resume hook; the others ignore this call.
	 */
	public static void onResume()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onResume()");
		

		if(!AppConfig.s_bDisableMarket)
		{
			if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
			{
				if(s_SamsungIAPActivity!=null)
					s_SamsungIAPActivity.onResume();
			}
		}
	}
	
	/**
	 * Back-end cleanup runs before AppConfig.CleanUp and the list reset. Clearing PRODUCTS,
	 * s_lastProductId and s_bInitialised lets a later Init or InitFromNative start from an empty
	 * state.
	 */
	public static void onDestroy()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onDestroy()");
		
		if( AppConfig.s_iapType == AppConfig.IAPType.GOOGLE )
		{
			if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
			{
				if(s_GoogleIAPActivity!=null)
					s_GoogleIAPActivity.CleanUp();
			}
			else
			{
				if( s_GoogleIAPActivity_v3 != null )
					s_GoogleIAPActivity_v3.CleanUp();
				s_GoogleIAPActivity_v3 = null;
			}
		}
		else if( AppConfig.s_iapType == AppConfig.IAPType.AMAZON )
		{
			s_AmazonIAPActivity = null;
		} 
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			if(s_SamsungIAPActivity!=null)
				s_SamsungIAPActivity.Cleanup();
			s_SamsungIAPActivity = null;
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X)
		{		
			if(s_NokiaxIAPActivity!=null)
			s_NokiaxIAPActivity.CleanUp();
		}
		
		AppConfig.CleanUp();
		PRODUCTS.clear();	
		s_lastProductId = null;
		s_bInitialised = false;
		if(AppConfig.isNativeEnabled())
			nativeOnDestroy();
	}
	
	/**
	 * Decides whether the restore must reach the server. Only the deprecated v2 object receives
	 * that flag; the other back ends run their own state check either way. Example: stored code 12
	 * with installed code 13 forces a server request, while 13 and 13 does not, unless package
	 * info could not be read.
	 */
	private static void restorePurchaseData()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "restorePurchaseData()");
		
		if(AppConfig.s_bDisableMarket)
		{
			if(AppConfig.isDebugEnabled())
			{
			Log.d(DEBUG_TAG,"IAP Disabled");
			}
			return;
		}
		boolean forceServerRequest = false;
		// Activity preferences are private to this activity class, so the saved version code
		// belongs to the activity passed to onCreate. A missing key reads as 0, which forces a
		// server request.
		SharedPreferences sp = mainActivity.getPreferences(Context.MODE_PRIVATE);
		// get saved version code
		int lastVersionCode = sp.getInt(SP_KEY_VERSION_CODE, 0);		
		// get current version code
        PackageInfo pInfo = null;
		try {
			pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
		// force a server request when no version code is stored or the current one differs from it
		if(pInfo == null || lastVersionCode == 0 || pInfo.versionCode != lastVersionCode )
		{
			if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG,"IAP Restore Data.Version code change detected.Forcing server request");
			forceServerRequest = true;
		}	

		if( AppConfig.s_iapType == AppConfig.IAPType.GOOGLE )
		{
			if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
			{	
				// The v2 restore is skipped when that object reports billing as unsupported.
				if(!(s_GoogleIAPActivity == null) && s_GoogleIAPActivity.m_bBillingSupported == true)
				{
					s_GoogleIAPActivity.restoreDatabase(forceServerRequest);
				}
			}
			else
			{
				if( s_GoogleIAPActivity_v3 != null )
					s_GoogleIAPActivity_v3.CheckProductsState();
			}
		}
		else if( AppConfig.s_iapType == AppConfig.IAPType.AMAZON )
		{
			s_AmazonIAPActivity.InitiateGetUserIdRequest();
		} 
		else if( AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG )
		{
			s_SamsungIAPActivity.CheckProductsState();
		}
		else if( AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK )
		{
			if(!(s_GamestickIAPActivity == null))
			{
				s_GamestickIAPActivity.restoreDatabase();
			}
		}
		else if( AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X )
		{
			if(!(s_NokiaxIAPActivity == null))		
				s_NokiaxIAPActivity.CheckProductsState();
		}
	}
	
	/**
	 * Returns a new array of market ids in PRODUCTS order; when the list is empty the array has
	 * length 0.
	 */
	public static String[] getIAPList()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "getIAPList()");
		
		String[] iapIDs = new String[PRODUCTS.size()];
		
		for(int i = 0; i < PRODUCTS.size(); i++)
		{
			IAPProductData product = PRODUCTS.get(i);
			iapIDs[i] = new String(product.id);		
		}
		
		return iapIDs;
	}
	/**
	 * All or nothing: the loop stops at the first product whose localId is null and the method
	 * returns null instead of a partly filled array. Example: with three products where the second
	 * has no localId, the result is null.
	 */
	public static String[] getIAPLocalIds()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "getIAPLocalIds()");
		
		boolean ok = true;

		String[] iapLocalIDs = new String[PRODUCTS.size()];

		for (int i = 0; i < PRODUCTS.size(); i++) {
			IAPProductData product = PRODUCTS.get(i);
			if (product.localId != null) {
				iapLocalIDs[i] = new String(product.localId);
			} else {
				ok = false;
				if (AppConfig.isDebugEnabled())
					Log.w(DEBUG_TAG, "IAP Local IDS not configured propperly");
				break;
			}
		}

		if(!ok)
			iapLocalIDs =null;
		return iapLocalIDs;
		}
	
	/**
	 * User-requested restore: the v2 object always gets restoreDatabase(true), forcing the server
	 * round trip no matter what version code is stored, unlike restorePurchaseData.
	 */
	public static void RestorePurchases()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "RestorePurchases()");
		
		if(!AppConfig.s_bDisableMarket)
		{
			if( AppConfig.s_iapType == AppConfig.IAPType.GOOGLE )
			{
				if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
				{
					if(!(s_GoogleIAPActivity == null) && s_GoogleIAPActivity.m_bBillingSupported == true)
					{
						s_GoogleIAPActivity.restoreDatabase(true);
					}
				}
				else
				{
					if( s_GoogleIAPActivity_v3 != null )
						s_GoogleIAPActivity_v3.RestorePurchases();
				}
			}
			else if( AppConfig.s_iapType == AppConfig.IAPType.AMAZON )
			{
				s_AmazonIAPActivity.checkProductsState();
			}
			else if( AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG )
			{
				s_SamsungIAPActivity.RestorePurchases();
			}
			else if( AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK )
			{
				if(!(s_GamestickIAPActivity == null))		
					s_GamestickIAPActivity.restoreDatabase();
			}
			else if( AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X )
			{
				if(!(s_NokiaxIAPActivity == null))		
					s_NokiaxIAPActivity.RestorePurchases();
			}
		}
	}
	
	/**
	 * Uses separate if statements instead of else-if, but s_iapType holds one value, so at most
	 * one branch runs. There is no market-disabled check here.
	 */
	public static void GetPricingInfo()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "GetPricingInfo()");

		if( AppConfig.s_iapType == AppConfig.IAPType.GOOGLE && !isUseDeprecatedGoogle_v2Enabled() )
		{
			s_GoogleIAPActivity_v3.GetPricingInfo();	
		}
		 
		if( AppConfig.s_iapType == AppConfig.IAPType.AMAZON )
			s_AmazonIAPActivity.getPricingInfo();
		
		if( AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG )
			s_SamsungIAPActivity.getPricingInfo();
		
		if( AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK )
			s_GamestickIAPActivity.GetPricingInfo();
		
		if( AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X )
			s_NokiaxIAPActivity.GetPricingInfo();
	}
	
	/**
	 * The product id is recorded before the connectivity check. When offline, the failure goes
	 * straight to the delegate and the native side and the network-error dialog is shown, without
	 * passing through PurchaseResponse. Only the v3 path receives devPayload; the v2 and Nokia X
	 * calls pass null and the other back ends take no payload.
	 */
	public static void RequestProduct(String productId, String devPayload)
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "RequestProduct() : productId = " + productId + " devPayload = " + devPayload);
		
		if(!AppConfig.s_bDisableMarket)
		{
			s_lastProductId = new String(productId);			
						
			if(!isConnected()){
				if(responseDelegate != null){
					responseDelegate.PurchaseResponse(productId, CBPURCHASE_FAILED);
				}
				if(AppConfig.isNativeEnabled()){
					IAPManager.nativeFailedTransactionCallback(productId);
				}
				IAPManager.callIAPWithNetworkError();
				return;
			}
			
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
			{
				if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
					s_GoogleIAPActivity.MakeRequestPurchase(productId, null);
				else
					s_GoogleIAPActivity_v3.MakeRequestPurchase(productId, devPayload);
			}
			else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
				s_AmazonIAPActivity.MakeRequestPurchase(productId);
			else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)		
			{
				s_SamsungIAPActivity.makeRequestPurchase(productId);	
			} 
			else if( AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK )
			{
				s_GamestickIAPActivity.MakeRequestPurchase(productId);
			}
			else if( AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X )
			{		
				s_NokiaxIAPActivity.MakeRequestPurchase(productId,null);
			}
		}
	}
	
	/**
	 * The index refers to PRODUCTS order; an index outside the list throws
	 * IndexOutOfBoundsException. The purchase is requested with an empty developer payload.
	 */
	public static void RequestProduct(int productIdIndex)
	{
		if(AppConfig.s_bDisableMarket)
		{
			if(AppConfig.isDebugEnabled())
			{
			Log.d(DEBUG_TAG,"Market Disabled");
			}
			return;
		}
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "RequestProduct() productIdIndex = " + productIdIndex);
			
		RequestProduct(new String(PRODUCTS.get(productIdIndex).id),""); 
	}
	
	/**
	 * Only the deprecated v2 object can supply an order id; every other store type, or a disabled
	 * market, gives null.
	 */
	public static String GetProductOrderId(String product)
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "GetProductOrderId()");

		String productOrderId = null; 
		
		if(!AppConfig.s_bDisableMarket)
		{
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
			{
				if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
				{
					productOrderId = s_GoogleIAPActivity.getOrderId(product);
				}
			}			
		}	
		
		return productOrderId;
	}
	
	/**
	 * AppConfig.Setup must run first because InitProductList reads AppConfig flags. After loading,
	 * the ids are pushed to the delegate through setIAPList.
	 */
	private static void InitProductData()
	{
		AppConfig.Setup(mainActivity);
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "InitProductData()");
	
		InitProductList();
		
		for(int i = 0; i < PRODUCTS.size(); i++)
			Log.d(DEBUG_TAG,"PRODUCTS[" + i + "]=" + PRODUCTS.get(i).id);		
		Log.d(DEBUG_TAG,"DEVELOPEMENT=" + AppConfig.s_bDevelopementBuild);
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
			Log.d(DEBUG_TAG,"BUILD TYPE GOOGLE");
		} else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
			Log.d(DEBUG_TAG,"BUILD TYPE AMAZON");
		} else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
			Log.d(DEBUG_TAG,"BUILD TYPE SAMSUNG");
		} else if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK) {
			Log.d(DEBUG_TAG,"BUILD TYPE GAMESTICK");
		} else if(AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X) {
			Log.d(DEBUG_TAG,"BUILD TYPE NOKIA_X");	
		}	
			
		setIAPList(getIAPList(), PRODUCTS.size());
	}
	
	/**
	 * Has two sources. When AppConfig reports an update from a different store, the list is read
	 * back from a private file that holds Java-serialized IAPProductData objects despite its .xml
	 * name; if that file cannot be opened, the list is emptied and the market disabled. Otherwise
	 * the list is parsed from the iap_products XML resource and then written to that private file
	 * for later use.
	 */
	private static void InitProductList()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "InitProductList()");
		
		if(AppConfig.updateFromWrongStoreDetedted())
		{
			//file is already copied so try to read the list from there
		    ObjectInputStream ois = null;
		    try 
		    {		    	
		    	ois = new ObjectInputStream(mainActivity.openFileInput("iap_products.xml"));
		    }
		    catch(Exception e)
			{
			    if(AppConfig.isDebugEnabled())
				 e.printStackTrace();
			}
		    
		    // Read the product list from the file.
		    if(ois!=null)
		    {    	
			    try 
			    {
			    	// Read the size of the list
					int listSize = ois.readInt();
					// Read all IAPProductData items into our product array
					for(int i=0; i < listSize; i++)
					{
						try {
							// A ClassNotFoundException skips only that entry and the loop goes on;
							// an IOException leaves the loop, keeping the products already added.
							IAPProductData prod = (IAPProductData)ois.readObject();
							PRODUCTS.add(prod); 					
						} 
						catch (ClassNotFoundException e) 
						{
							if(AppConfig.isDebugEnabled())
								e.printStackTrace();
						}
					}
					
					//Close the stream
					ois.close();
				} 
			    catch (IOException e) 
			    {
			    	if(AppConfig.isDebugEnabled())
			    		e.printStackTrace();					
				}	    	
		    }
		    else
		    {
		    	//No file with saved data
		    	PRODUCTS.clear();
		    	AppConfig.s_bDisableMarket=true;
		    }
		
		}
		else		
		{
			//No file saved for wrong store. Let's try  to read the products list from the xml file
			 try 
				{
					
					// getIdentifier returns 0 for a missing resource. Returning here also skips
					// writing the cache file, so the list stays empty.
					int resId = IAPManager.getIdentifier("iap_products", "xml");
					if (resId == 0)
					{
						Log.e(DEBUG_TAG, "iap_products.xml not found");
						return;
					}
					
					XmlResourceParser productsDataXML = mainActivity.getResources().getXml(resId);	
				
					int eventType = -1;
				
					IAPProductData product = null;
					// Pull-parser loop: only START_TAG events named product, matched without
					// regard to case, create entries; every other event is passed over.
					while (eventType != XmlResourceParser.END_DOCUMENT)
					{		
						eventType = productsDataXML.next();		
						if (eventType == XmlResourceParser.START_DOCUMENT)
						{
						
						}
						else if (eventType == XmlResourceParser.TEXT) 
						{
						}
						else if (eventType == XmlResourceParser.START_TAG)
						{
							String tagName = productsDataXML.getName();						
							if(tagName.equalsIgnoreCase(PRODUCTS_XML_PRODUCT_TAG))
							{				
								String id = null;
								String type = null;
								String localId=null;
								// A type attribute counts only when it is exactly "maintained" or
								// "nonmaintained"; any other value leaves type null.
								for (int i = 0; i < productsDataXML.getAttributeCount(); i++)
								{				
									String attrname = productsDataXML.getAttributeName(i);
									String attrvalue = productsDataXML.getAttributeValue(i);
									
									if(attrname.equals(PRODUCTS_XML_ID_ATTR))
									{
										id = attrvalue;
									}
									else if(attrname.equals(PRODUCTS_XML_TYPE_ATTR))
									{
										if(attrvalue.equals("nonmaintained") || attrvalue.equals("maintained"))
										{
											type = attrvalue;
										}
									}	
									else if(attrname.equals(PRODUCTS_XML_LOCAL_ID_ATTR))
									{
										localId = attrvalue;
									}		
								}
								
								// These asserts take effect only when the runtime has assertions
								// enabled. isMaintained is true only for the type "maintained".
								assert(id != null);
								assert(type != null);
								assert(localId !=null);
								product = new IAPProductData(id,localId,type.equals("maintained") ? true : false);
								PRODUCTS.add(product);			
							}
						} 
					}
				}catch (IOException e)
				{
				}
				catch (XmlPullParserException e)
				{
				}
			 
			 //No file saved for wrong store. Lets save the product list
			 ObjectOutputStream oos = null;
		    try 
		    {
		    	// Written after every XML parse, replacing any earlier cache. Products added
		    	// before a swallowed parse error are still saved.
		    	oos = new ObjectOutputStream(mainActivity.openFileOutput("iap_products.xml", Context.MODE_PRIVATE));
		    }
		    catch(Exception e)
			{
			    if(AppConfig.isDebugEnabled())
				 e.printStackTrace();
			}
			if(oos!=null)
			{
				try 
				{
					// Write the size of the array
					oos.writeInt(PRODUCTS.size());
					// Write all IAPProductData objects to the stream
					for(int i=0; i < PRODUCTS.size(); i++)
					{
						if(PRODUCTS.get(i) != null) {
							oos.writeObject(PRODUCTS.get(i));
						}
					}
				} catch (IOException e) 
				{
					if(AppConfig.isDebugEnabled())
						e.printStackTrace();
				}
				// Close the write
				try 
				{
					// Close is attempted even if writing failed, so the file stream is released in
					// both cases.
					oos.close();
				}
				catch (IOException e) 
				{
					if(AppConfig.isDebugEnabled())
						e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Dispatches product-info setup to the active back end, which must already have been created
	 * by Init or SetupProductsDetails.
	 */
	private static void initProductInfos()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "InitProductInfos()");
		
		if( AppConfig.s_iapType == AppConfig.IAPType.GOOGLE )
		{
			if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
			{
				if(s_GoogleIAPActivity!=null)
					s_GoogleIAPActivity.initProductInfos();
			}
			else
			{
				if( s_GoogleIAPActivity_v3 != null )
					s_GoogleIAPActivity_v3.initProductInfos();
			}
		}
		else if( AppConfig.s_iapType == AppConfig.IAPType.AMAZON )
		{
			if(s_AmazonIAPActivity!=null)
				s_AmazonIAPActivity.initProductInfos();
		} 
		else if( AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG )
		{
			s_SamsungIAPActivity.initProductInfos();
		}
		else if( AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK )
		{
			s_GamestickIAPActivity.InitProductInfos();
		}
		else if( AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X )
		{		
			if(s_NokiaxIAPActivity!=null)
				s_NokiaxIAPActivity.initProductInfos();
		}
	}
	
	/**
	 * Forwards only to the delegate; there is no native counterpart here.
	 */
	public static void setIAPList(String[] IAPListIDs, int IAPListLen)
	{
    	if(AppConfig.isDebugEnabled())
    		Log.d(DEBUG_TAG, "setIAPList()");
    	if(responseDelegate != null) 
    		responseDelegate.setIAPList(IAPListIDs, IAPListLen);
    }
	
	/**
	 * The dialog appears only when showMessage's system-message check passes; the delegate is told
	 * in every case.
	 */
	public static void callIAPWithNetworkError()
	{
    	if(AppConfig.isDebugEnabled())
    		Log.d(DEBUG_TAG, "callIAPWithNetworkError()");
    	
    	//show message box
    	IAPManager.showMessage("NETWORK_ERROR_TITLE", "NETWORK_ERROR_CONTENT", "BUTTON_OK");
    			    	
    	if(responseDelegate != null) 
    		responseDelegate.callIAPWithNetworkError();
    }
	
	/**
	 * Pure forwarder to the delegate; nothing is cached here.
	 */
	public static void setIAPPricesAndApplicationDesc(String[] prices, String appDesc)
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "setIAPPricesAndApplicationDesc()");
		
		if(responseDelegate != null)
			responseDelegate.setIAPPricesAndApplicationDesc(prices, appDesc);
	}
	
	/**
	 * Pure forwarder; the arrays are passed unchanged, so the delegate pairs them by index.
	 */
	public static void setAllIAPProductDetails(String[] ids, String[] localIds, String[] prices, String[] titles, String[] descriptions, String currencyUnit, String appDesc)
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "setAllIAPProductDetails()");
		
		if(responseDelegate != null){
			responseDelegate.setAllIAPProductDetails(ids, localIds, prices, titles, descriptions, currencyUnit, appDesc);
		} else {
			if(AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "setAllIAPProductDetails() - response delegate");
		}
	}
	
	/**
	 * Dialogs and native callbacks for states 0, 1, 2, 5 and 6 are sent only when system messages
	 * are enabled and a request is pending; states 3 and 4 get neither. Example: state 6 with a
	 * pending request gives a native failure callback and the failed dialog, then the delegate
	 * call, then the pending id is cleared.
	 */
	public static void PurchaseResponse(String productId, int state)
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "PurchaseResponse() productId = " + productId + ", state = " + state);
	
		if(AppConfig.shouldUseSystemMessage() && s_lastProductId != null)
		{
			if(state == 2/*CBPURCHASE_PURCHASED*/)
			{
				if(AppConfig.isNativeEnabled()){
					IAPManager.nativePurchaseTransactionCallback(productId);
				}
				showMessage("IAP_PURCHASE_SUCCESSFULL_TITLE", "IAP_PURCHASE_SUCCESSFULL_CONTENT", "BUTTON_OK");
			}
			else if(state == 1/*CBPURCHASE_FAILED*/ || state == 5/*CBPURCHASE_NO_ACCOUNT_SET*/ || state == 6/*CBPURCHASE_NOT_BOUGHT*/)
			{
				if(AppConfig.isNativeEnabled()){
					IAPManager.nativeFailedTransactionCallback(productId);
				}
				showMessage("IAP_PURCHASE_FAILED_TITLE", "IAP_PURCHASE_FAILED_CONTENT", "BUTTON_OK");
			}
			else if(state == 0/*CBPURCHASE_USERCANCELLED*/)
			{
				if(AppConfig.isNativeEnabled()){
					IAPManager.nativeFailedTransactionCallback(productId);
				}
				showMessage("IAP_PURCHASE_FAILED_TITLE", "IAP_PURCHASE_FAILED_CONTENT", "BUTTON_OK");
			}
		}
		// Restored items (7) reach the native side whether or not a request is pending; their
		// dialog appears only when system messages and debug logging are both enabled.
		if( 7 == state )
		{
			if(AppConfig.isNativeEnabled()){
				IAPManager.nativeRestoreTransactionCallback(productId);
			}		
			if(AppConfig.shouldUseSystemMessage() && AppConfig.isDebugEnabled())
				showMessage("IAP_RESTORE_SUCCESSFULL_TITLE", "IAP_RESTORE_SUCCESSFULL_CONTENT", "BUTTON_OK");
		}
		
		if(responseDelegate != null)
			responseDelegate.PurchaseResponse(productId, state);
		
		// Clearing the pending id means a second result for the same request shows no dialog.
		s_lastProductId = null;
	}
	
	/**
	 * The delegate is called before the native callback. In debug mode the full receipt is written
	 * to the log.
	 */
	public static void PurchaseReceiptResponse(String productId, String purchaseReceipt)
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "PurchaseReceiptResponse() productId = " + productId + ", purchaseReceipt = " + purchaseReceipt);
		
		if(responseDelegate != null)
			responseDelegate.PurchaseReceiptResponse(productId, purchaseReceipt);
		if(AppConfig.isNativeEnabled()){
			IAPManager.nativePurchaseReceiptCallback(productId, purchaseReceipt);
		}
	}
	
	/**
	 * Saving the installed version code stops the next restorePurchaseData from forcing a server
	 * request until the app version changes. If package info cannot be read, nothing is stored,
	 * but commit still runs.
	 */
	static void onRestoreSucceded(){
		//save version code to check whether it has changed.
		SharedPreferences sp = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
        PackageInfo pInfo = null;
		try {
			pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        if(pInfo != null )
        	editor.putInt(SP_KEY_VERSION_CODE, pInfo.versionCode);
        editor.commit();
	}
	
	/**
	 * Only the native side is told. The stored version code is left unchanged, so a forced server
	 * request repeats on the next restore.
	 */
	static void onRestoreFailed(){
		if( AppConfig.isNativeEnabled() )
			IAPManager.nativeCheckProductsStateFailedCallback();
	}

	/**
	 * JNI entry points implemented in native code; calling one that no loaded library provides
	 * throws UnsatisfiedLinkError. Most callers here check AppConfig.isNativeEnabled first.
	 */
	public static native void nativeOnCreate();
	
	public static native void nativeCheckProductsStateFailedCallback();
	
	public static native void nativeCheckProductsStateSuccesCallback();
	
	public static native void nativeFailedTransactionCallback(String productId);
	
	public static native void nativePurchaseTransactionCallback(String productId);	
	
	public static native void nativeRestoreTransactionCallback(String productId);	
		
	public static native void nativeProcessResponsePOST(String response, int tag);
	
	public static native void nativeOnDestroy();
	
	public static native void nativeSaveLocalPricesAndCurrency();
	
	public static native void nativeRequestSetup();
	public static native void nativePurchaseReceiptValidationCallback(String purchaseReceipt);	
	public static native void nativePurchaseReceiptCallback(String productId, String purchaseReceipt);
	public static native void nativeSetPricesCallback(String[] all_prices);
	public static native void nativeSetCurrencyCallback(String currency);
	
	public static native void nativePingResponseCallback(boolean responseCode);
	
	//MAIN ACTION INTERFACE / DELEGATE
    public interface ResponseDelegate
    {
    	/**
    	 * Each method is called on whatever thread invoked the matching IAPManager method, since
    	 * the forwarders switch no threads.
    	 */
    	public void callIAPWithNetworkError();
    	public void setIAPList(String[] IAPListIDs, int IAPListLen);
    	public void setIAPPricesAndApplicationDesc(String[] prices, String appDesc);
    	public void setAllIAPProductDetails(String[] ids, String[] localIds, String[] prices, String[] titles, String[] descriptions, String currencyUnit, String appDesc);
    	public void PurchaseResponse(String productId, int state);
    	public void PurchaseReceiptResponse(String productId, String purchaseReceipt);
    }
    
    /**
     * The arguments are string resource names, not text. A name that does not resolve is logged
     * and left null, so the dialog can lack a title, message or button label. The dialog is built
     * on the UI thread because callers may be on other threads; the null click listener makes the
     * button only dismiss it.
     */
    public static void showMessage(final String titleId, final String messageId, final String buttonId){
    	if(!AppConfig.shouldUseSystemMessage()){
    		if(AppConfig.isDebugEnabled())
    			Log.d(DEBUG_TAG, "showMessage() - Not showing message.Either iap type is amazon or system messages are disabled");
    		return;
    	}
    	if(AppConfig.isDebugEnabled())
    		Log.d(DEBUG_TAG, "showMessage() - Showing message.");
    	String title = null;
    	String message = null;
    	String button = null;
    	int idRes = IAPManager.getIdentifier(titleId,"string");
    	if(idRes == 0) {
    		Log.e(DEBUG_TAG,"String " + titleId + " not found. Make sure you added strings_iap.xml in res/values folder");
    	} else {
    		title = new String(mainActivity.getString(idRes));
    	}
    	idRes = IAPManager.getIdentifier(messageId,"string");
    	if(idRes == 0) {
    		Log.e(DEBUG_TAG,"String " + messageId + " not found. Make sure you added strings_iap.xml in res/values folder");
    	} else {
    		message = new String(mainActivity.getString(idRes));
    	}
    	idRes = IAPManager.getIdentifier(buttonId,"string");
    	if(idRes == 0) {
    		Log.e(DEBUG_TAG,"String " + buttonId + " not found. Make sure you added strings_iap.xml in res/values folder");
    	} else {
    		button = new String(mainActivity.getString(idRes));
    	}
    	
    	if(AppConfig.isDebugEnabled()) {
    		Log.d(DEBUG_TAG, "showMessage() : title = " + title);
        	Log.d(DEBUG_TAG, "showMessage() : message = " + message);
        	Log.d(DEBUG_TAG, "showMessage() : button = " + button);
    	}
    	
    		// Copied into final locals because the anonymous Runnable can capture only final
    		// variables.
    		final String _title = title;
    		final String _message = message;
    		final String _button = button;
    		// show the dialog on the UI thread
    		mainActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    				builder.setTitle(_title);
    				builder.setMessage(_message);
    				builder.setPositiveButton(_button, null);
    				builder.show();
    			}
    		});   			
	}
    /**
     * Passes activity results to the back ends that launch their own activities; the v2 path and
     * other store types ignore them.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {   
		 if(!AppConfig.s_bDisableMarket)
		 {
			 if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
			{
				if(AppConfig.isUseDeprecatedGoogle_v2Enabled())
				{
					//do nothing
				}
				else
				{
					s_GoogleIAPActivity_v3.onActivityResult(requestCode, resultCode, data);		
				}
			}
			else if( AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG )
			{
				s_SamsungIAPActivity.onActivityResult(requestCode, resultCode, data);
			}
			else if( AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X )
			{
				s_NokiaxIAPActivity.onActivityResult(requestCode, resultCode, data);
			}
		 }
    }
    
    /**
     * Only sets the flag, so later calls that check s_bDisableMarket do nothing. Back-end objects
     * already created are not torn down.
     */
    public static void disableIAP(){
    	if(AppConfig.isDebugEnabled())
    		Log.d(DEBUG_TAG, "Disabling IAP");
    	AppConfig.s_bDisableMarket = true;
	}
    
    /**
     * Returns the live list, not a copy, so changes made by the caller affect every lookup here.
     */
    public static java.util.ArrayList<com.zenlelor.iap.IAPManager.IAPProductData> getProducts(){
    	return PRODUCTS;
    }
    
	/**
	 * Serializable so InitProductList can cache the list in a private file. The fixed
	 * serialVersionUID lets a cached file written with this class be read back by it.
	 */
	public static class IAPProductData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public String id;
		public String reduced_id;
		public String title;
		public String description;
		public String price;
		public boolean isMaintained;
		/**
		 * Private, yet IAPManager reads it directly, which Java allows because the class is nested
		 * inside IAPManager.
		 */
		private String localId;
		
		IAPProductData(String id, String localId, String title, String description, String price, boolean maintained)
		{
			assert id != null;
			assert localId !=null;
		
			this.id = id;
			// reduced id is the part of the id after its last dot
			int lastDot = id.lastIndexOf(".");
			// Example: "com.game.gold500" gives "gold500". With no dot, lastIndexOf returns -1, so
			// substring(0) keeps the whole id.
			this.reduced_id = id.substring(lastDot+1);
			this.title = title;
			this.description = description;
			this.price = price;
			this.isMaintained = maintained;
			this.localId = localId;
		}
		
		/**
		 * Title, description and price stay null until SetDetails is called, which
		 * SetupProductsDetails does by list index.
		 */
		IAPProductData(String id,String localId, boolean maintained)
		{
			this(id, localId,null, null, null, maintained);
		}
		
		/**
		 * Sets the details of the product.
		 * @param title the products title
		 * @param description the products description
		 * @param price the products local price (currency is included)
		 */
		public void SetDetails(String title, String description, String price)
		{
			assert title != null;
			assert description != null;
			assert price != null;
			
			this.title = title;
			this.description = description;
			this.price = price;
		}
	}
	/**
	 * The match ignores case by lower-casing both sides in the default locale and returns the
	 * first hit, or null when nothing matches. A null id throws NullPointerException at the
	 * comparison.
	 */
	public static IAPProductData getProductById(String id)
	{
		if(PRODUCTS != null)
		{
			for(int i = 0; i < PRODUCTS.size(); i++)
			{
				if(PRODUCTS.get(i).id.toLowerCase().equals(id.toLowerCase()))
				{
					return PRODUCTS.get(i);
				}
			}	
		} else {
			if(AppConfig.isDebugEnabled()){
				Log.w(DEBUG_TAG, "Product list is null");
			}
		}
		return null;
	}
	
	/**
	 * *Getting the product object for specified local id ("Gold500")
	 * @param local id
	 * @return product object that has Local Id equal to localId
	 */
	public static IAPProductData getProductBylocalId(String localId)
	{
		if(localId == null)
		{
			Log.e(DEBUG_TAG,"getProductBylocalId - localId must not be null");
			return null;
		}
		
		
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "Geting product for " + localId);
		
		if(PRODUCTS != null)
		{
			for(int i = 0; i < PRODUCTS.size(); i++)
			{
				if(PRODUCTS.get(i).localId==null)
				{
					Log.e(DEBUG_TAG,"Iap products are not configured correctly.Please add localid");
				}
				if(PRODUCTS.get(i).localId.equalsIgnoreCase(localId))
				{
					return PRODUCTS.get(i);
				}
			}
			if(AppConfig.isDebugEnabled())
				Log.w(DEBUG_TAG, "No product found for " + localId);
		} else {
			if(AppConfig.isDebugEnabled())
			{
				Log.w(DEBUG_TAG, "Product list is null");
			}
			
		}
		return null;
	}
	
	/**
	 * Getting the local id  for a specified id.
	 * @param market id
	 * @return local id corresponding to productId
	 */
	public static String getLocalIdbyId(String productId)
	{
		IAPProductData prod = IAPManager.getProductById(productId);
		if(prod!=null)
			return prod.localId;
		else
			return "";
	}
	
	/**
	 * 
	 * @param local id
	 * @return market id
	 */
	public static String getIdbyLocalId(String localId)
	{
		IAPProductData prod = IAPManager.getProductBylocalId(localId);
		if(prod==null)
		{
			if(AppConfig.isDebugEnabled())
				Log.w(DEBUG_TAG, "No id found for " + localId);
			return "";
		}
		return prod.id;
	}
	
	/**
	 * True when Wi-Fi or mobile data is connected or connecting; other network types count as
	 * disconnected. An exception while querying one type, such as a null NetworkInfo on a device
	 * without that type, is caught and that type is treated as disconnected.
	 */
	public static boolean isConnected(){
		
	    boolean connected = true;
		ConnectivityManager connec =  (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		try{
			if ( connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting() ) {
		        //we are connected to a network
		        return connected;
		    }
		} catch (Exception ex){
			if(AppConfig.isDebugEnabled())
				ex.printStackTrace();
		}
		
		try{
			if ( connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
		        //we are connected to a network
				 return connected;
		    }
		} catch (Exception ex){
			if(AppConfig.isDebugEnabled())
				ex.printStackTrace();
		}
		 connected = false;
	     
	     return connected;
	}
	
	/**
	 * Tests only whether an active network exists, not whether it is connected, so it can be true
	 * in cases where isConnected is false.
	 */
	public static boolean isNetworkAvailable(){
		ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
	}
	
	public static void setResponseDelegate(ResponseDelegate responseDelegate_){
		responseDelegate = responseDelegate_;
	}
	
	public static void setDebugEnabled(boolean enabled){
		AppConfig.setDebugEnabled(enabled);
	}
	
	public static boolean isDevelopementBuild(){
		return AppConfig.s_bDevelopementBuild;
	}
	
	public static void setNativeEnabled(boolean enabled){
		AppConfig.setNativeEnabled(enabled);
	}
	public static boolean isNativeEnabled(){
		return AppConfig.isNativeEnabled();
	}
	
	public static void setUseDeprecatedGoogle_v2(boolean enabled){
		AppConfig.setUseDeprecatedGoogle_v2(enabled);
	}
	public static boolean isUseDeprecatedGoogle_v2Enabled(){
		return AppConfig.isUseDeprecatedGoogle_v2Enabled();
	}
	
	public static AppConfig.IAPType getIAPType() {
		return AppConfig.s_iapType;
	}
	
	/**
	 * Looks the name up in this app's package; Android returns 0 when no resource matches, which
	 * the callers here test for.
	 */
	public static int getIdentifier(String name, String defType){
		return mainActivity.getResources().getIdentifier(name, defType, mainActivity.getPackageName());
	}
	public static String getLibVersion() {		
		return libVersion;
	}

	/**
	 * Gives null when called before onCreate has set mainActivity.
	 */
	public static String getAppPackageName() {
		String packageName = null;

		if (null == IAPManager.mainActivity) {
			if (AppConfig.isDebugEnabled()) {
				Log.d(DEBUG_TAG, "in getAppPackageName: mainActivity = null!");
			}
		} else {
			packageName = mainActivity.getPackageName();
		}

		return packageName;
	}


	
	/**
	 * The deprecated v2 path and store types without a branch fall back to s_szDefaultCurrency.
	 */
	public static String GetMarketCurrency()
	{
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "GetMarketCurrency()");
		String currency="";
		if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK)
		{ 				
			currency = s_GamestickIAPActivity.GetCurrency();						
	      }
		else if(AppConfig.s_iapType == AppConfig.IAPType.NOKIA_X) 
		{ 				
			currency = s_NokiaxIAPActivity.GetCurrency();						
		} 
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) 
		{ 				
			currency = s_SamsungIAPActivity.GetCurrency();						
		}         
		else if( AppConfig.s_iapType == AppConfig.IAPType.GOOGLE )
		{
			if(!isUseDeprecatedGoogle_v2Enabled())
				currency = s_GoogleIAPActivity_v3.GetCurrency();
			else
				currency =s_szDefaultCurrency;
		}
		else
			currency =s_szDefaultCurrency;
		return currency;
	}
	
	public static String GetFilesDirInternalPath(){
		return s_InternalDirectory;
	}
	
	/**
	 * An empty uDID is replaced by the device ANDROID_ID. The sig is an MD5 over app id, app id
	 * type, user id, the literal "1" for the user id type, offer id, receipt, amount when it is
	 * non-zero, sandbox flag and salt, in that order. Example: nAmount 0 leaves amount out of both
	 * the query and the signature. The request runs on a new thread with a 15000 ms timeout, and a
	 * null response reaches the native side as "".
	 */
	public static void ValidatePurchaseReceipt(String szEncodedPurchaseReceipt, String szSalt, String uDID, String serverAdress, int nOfferId, int nAmount, int nAppIdType, boolean bSandbox){
		
		String SANDBOX = "false";
		String UDID = uDID;
		if(UDID.length() == 0){
			UDID = Settings.Secure.getString(mainActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if(bSandbox){
			SANDBOX = "true";
		}
				
		String APP_ID = mainActivity.getApplicationContext().getPackageName();
		
		String requestArgs = "offer_id=" + nOfferId + "&receipt=" + szEncodedPurchaseReceipt;
		
		String API = null;
		
		if(nAmount == 0){
			String sig = NwHttpClient.md5(APP_ID + nAppIdType + UDID + "1" + nOfferId + szEncodedPurchaseReceipt  +  SANDBOX + szSalt);
			API = "?app_id=" + APP_ID + "&app_id_type=" + nAppIdType + "&ext_user_id=" + UDID + "&ext_user_id_type=1&" + requestArgs  + "&sandbox=" + SANDBOX + "&sig=" + sig;			
		} else{			
			requestArgs += "&amount=" + nAmount;
			String sig = NwHttpClient.md5(APP_ID + nAppIdType + UDID + "1" + nOfferId  + szEncodedPurchaseReceipt +  nAmount  + SANDBOX + szSalt) ;
			API = "?app_id=" + APP_ID + "&app_id_type=" + nAppIdType + "&ext_user_id=" + UDID + "&ext_user_id_type=1&" + requestArgs  + "&sandbox=" + SANDBOX + "&sig=" + sig;			
		}
		
		final String urlString= serverAdress + API;
	
		Runnable r = new Runnable() {
		    public void run() {
		        NwHttpClient client = NwHttpClient.getInstance();
		        
		        String response = client.makeHttpRequest(urlString, 15000);
		        if (response == null) {
		        	IAPManager.nativePurchaseReceiptValidationCallback("");
		        }
		        else {
		        	IAPManager.nativePurchaseReceiptValidationCallback(response);
		        }
		    }
		};
		
		new Thread(r).start();		
	}
	
	/**
	 * Runs on the caller's thread; an IOException is only printed and nothing is reported to the
	 * caller.
	 */
	public static void SendBufferToServer_POST(final String serverAdress, final String buffer, final int operation){			
		NwHttpPostClient httpPost = new NwHttpPostClient(serverAdress, operation);
		try {
			httpPost.sendRequest(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}	    	
	}
	
	/**
	 * The ping runs on a new thread, and its result is delivered to the native side from that
	 * worker thread.
	 */
	public static void IsServerAvailable(final String url, final int timeout)
	{

		Runnable r = new Runnable() {
			public void run() {
				NwHttpClient client = NwHttpClient.getInstance();

				boolean response = client.ping(url, timeout);
				IAPManager.nativePingResponseCallback(response);
			}
		};

		new Thread(r).start();
	}
	
	/**
	 * Returns the default locale's language code, for example "en" for an English locale.
	 */
	public static String GetDeviceLanguage(){
		return Locale.getDefault().getLanguage();
	}
}
