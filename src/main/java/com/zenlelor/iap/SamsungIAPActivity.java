/*
 * Connects the app's IAPManager to the Samsung IAP helper and runs purchase, restore and item-list
 * requests one at a time. Requests arrive as IAPAction objects through executeIAPAction: the
 * static s_CurrentAction holds the one in progress and s_IAPRequestQueue holds those waiting, and
 * most completion paths clear s_CurrentAction and call checkRequestQueue to start the next. Each
 * request first passes startIAPCheck, which checks the IAP package. GetItems then binds the
 * service and fetches items; Restore and Purchase go through an account step, onActivityResult,
 * IAP init and finally the inbox or purchase call. The helper's listener callbacks update a
 * per-product ownership array, persist it to SharedPreferences and report result codes to
 * IAPManager, so Initialize must run before any other call.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zenlelor.iap.samsung.helper.SamsungIapHelper;
import com.zenlelor.iap.samsung.vo.ErrorVO;
import com.zenlelor.iap.samsung.vo.InBoxVO;
import com.zenlelor.iap.samsung.vo.ItemVO;
import com.zenlelor.iap.samsung.vo.PurchaseVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Implements the helper's four listener interfaces, so init, inbox, item-list and purchase results
 * come back to this instance once Initialize has registered it.
 */
public class SamsungIAPActivity
implements
SamsungIapHelper.OnInitIapListener,
SamsungIapHelper.OnGetInboxListListener,
SamsungIapHelper.OnGetItemListListener,
SamsungIapHelper.OnPurchaseFinishedListener
{
	private static final String TAG = SamsungIAPActivity.class.getSimpleName();
	/**
	 * Tag used only by the logging in initProductInfos.
	 */
	private	final String DEBUG_TAG = "SamsungIAPActivity";
	
	/**
	 * SharedPreferences file that stores one int per product id, the same 1/0 ownership flag kept
	 * in m_pProducstState.
	 */
	private static final String IAP_SAMSUNG_PREFS 		= "IAP_SAMSUNG";
	/**
	 * Extra-param key whose Boolean value tells startIAPCheck to launch the package installer when
	 * the IAP package is missing; without it the action is dropped instead.
	 */
	private static final String IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL = "forceinstall";
	/**
	 * Extra-param key that holds the String product id of a Purchase action.
	 */
	private static final String IAP_ACTION_PARAM_KEY_ITEM_ID = "item.id";
	
	/**
	 * Item type string passed unchanged to safeGetItemList.
	 */
	private String		mItemType							= "10";
	
	/**
	 * The price, name and description arrays run parallel to m_pIAPIids: slot i of each describes
	 * product m_pIAPIids[i].
	 */
	private String[] 	 m_pIAPPrices						= null;
	private String[] 	 m_pIAPProductNames					= null;
	private String[] 	 m_pIAPDesc							= null;
	private String[]     m_pIAPIids 						= null;
	/**
	 * Currency unit taken from the first matched item in an item list; it stays null until one
	 * arrives.
	 */
	private String		 m_pIAPCurrencyUnit 				= null;
	/**
	 * Ownership flag per product, 1 for owned and 0 otherwise, indexed like m_pIAPIids and loaded
	 * from and saved to IAP_SAMSUNG_PREFS.
	 */
	private int[]		 m_pProducstState					= null;
	
	/**
	 * Group id read from AppConfig; when it is null, Initialize disables IAP and stops early.
	 */
	private String 	mItemGroupId = null;		
	/**
	 * Id of the item being bought; onActivityResult uses it when reporting purchase outcomes.
	 */
	private String 	mItemId = null;
	
	/**
	 * Static queue of actions waiting while another runs, shared by every instance of this class.
	 */
	private static Queue<IAPAction> s_IAPRequestQueue = new LinkedList<IAPAction>();
	/**
	 * Static action in progress; null means idle, and executeIAPAction runs a new action right
	 * away only in that state.
	 */
	private static IAPAction		s_CurrentAction			= null;
	
	private	SamsungIapHelper	mSamsungIapHelper		= null;
	/**
	 * Latest lists delivered by the helper; each is cleared and refilled on every successful
	 * callback.
	 */
	private ArrayList<ItemVO>	mItemVOList				= new ArrayList<ItemVO>();
	private ArrayList<InBoxVO>	mInboxVOList 			= new ArrayList<InBoxVO>();
	
	// 0 = commercial mode, 1 = test mode (development builds)
	private int	mIapMode = 0;
	
	/**
	 * Static activity used for prefs, strings, dialogs and helper calls; set in Initialize and
	 * cleared in Cleanup.
	 */
	private static Activity mainActivity = null;
	/**
	 * Set after the installer is launched; onResume checks it to resume work once the package
	 * appears.
	 */
	private static boolean s_bWaitingForIapInstall = false;
	
	enum RequestType { RequestType_None, RequestType_PurchaseProduct, RequestType_GetAllItems, RequestType_GetPurchasedItems };

	/**
	 * Linear, case-sensitive search that returns the first matching index or -1. For example, with
	 * ids {"a","b"}, "b" gives 1 and "c" gives -1. m_pIAPIids must be non-null.
	 */
	private int getProductIndex(String _product)
	{
		int iapId = -1;
		for(int i = 0; i < m_pIAPIids.length; i++ )
		{
			if( _product.equals( m_pIAPIids[i] ) )
			{
				iapId = i;
				break;
			}
		}

		return iapId;
	}
	

	/**
	 * Three outcomes: a missing group id disables IAP, a null IAP list sets s_bDisableMarket, and
	 * in both of these cases no helper is created; otherwise the arrays are built and the helper
	 * is wired up.
	 */
	public void Initialize(Activity _activityContext ) 
	{ 
		
		 if( AppConfig.isDebugEnabled() )
			 Log.d( TAG, "Initialize()" );
		 
		mainActivity = _activityContext;
		mItemGroupId = AppConfig.getSetting( AppConfig.Setting.ID.SAMSUNG_GROUPID );
		
		if( mItemGroupId == null )
		{
			Log.e( TAG, "Setting not found for samsung group id.Disabling iap.." );
			IAPManager.disableIAP();
			return;
		}
		
		// Development builds put the helper into test mode 1.
		if( AppConfig.s_bDevelopementBuild )
		{
			mIapMode = 1;
		}
		
		m_pIAPIids = IAPManager.getIAPList();
		if( m_pIAPIids == null )
		{
			AppConfig.s_bDisableMarket = true;
			return;
		}		
		
		// Runs after m_pIAPIids is set, because loadPrefs sizes and fills the state array from it.
		loadPrefs();
		
		// Each slot starts as an empty string, so getPricingInfo hands out non-null prices before
		// any item list has loaded.
		m_pIAPPrices = new String[m_pIAPIids.length];
		m_pIAPDesc = new String[m_pIAPIids.length];
		m_pIAPProductNames = new String[m_pIAPIids.length];

		for( int i = 0; i < m_pIAPIids.length; i++ ) 
		{ 
			m_pIAPPrices[i] = ""; 
			m_pIAPDesc[i] = ""; 
			m_pIAPProductNames[i] = ""; 
		} 

		// The helper comes from getInstance; registering this object as every listener routes all
		// helper callbacks here.
		mSamsungIapHelper = SamsungIapHelper.getInstance(mainActivity, mIapMode);
		mSamsungIapHelper.setOnInitIapListener(this);
		mSamsungIapHelper.setOnGetItemListListener(this);
		mSamsungIapHelper.setOnGetInboxListListener(this);
		mSamsungIapHelper.setPurchaseFinishedListener(this);
	}
	
	/**
	 * Takes the head of the queue and passes it back to executeIAPAction. It starts at once when
	 * s_CurrentAction is null; otherwise it goes back to the tail of the queue.
	 */
	public void checkRequestQueue()
	{
		if( s_IAPRequestQueue==null || s_IAPRequestQueue.isEmpty() )
			return;
		
		IAPAction iapAction = s_IAPRequestQueue.poll();
		executeIAPAction(iapAction);
	}
	
	/*
	 * Runs the action right away if none is in progress, otherwise queues it.
	 */
	public void executeIAPAction( IAPAction action )
	{
		// A missing force-install param counts as false.
		boolean forceIapInstall = 
				action.getExtraParam( IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL ) == null 
				? false 
				: (Boolean)action.getExtraParam( IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL );
		
		if( s_CurrentAction == null )
		{
			s_CurrentAction = action;
			
			switch(  s_CurrentAction.getType() )
			{
				case Purchase:			
					{
			           // A Purchase without an item id is logged, and control moves on to the
			           // queue.
			           if( action.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ) == null )
			            {
			                if( AppConfig.isDebugEnabled() )
			                {
			                	Log.e( TAG, "Purchase item: Error: No item id" );
			                }
			                checkRequestQueue();
			                return;                
			            }

			            mItemId = (String)s_CurrentAction.getExtraParam( "item.id" );

			            if( AppConfig.isDebugEnabled() )
			                Log.e( TAG, "Purchase item: " + mItemId );

			            // The ownership check below needs both the id list and the state array.
			            if( m_pIAPIids == null || m_pProducstState == null )
			            {
			                if( AppConfig.isDebugEnabled() )
			                    Log.e( TAG, "m_pIAPIids || m_pProducstState null.Canceling purchase" );
			                
			                s_CurrentAction = null;
			                
			                if( s_CurrentAction.getType() == IAPAction.Type.Purchase && s_CurrentAction.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ) != null ) 
			                	IAPManager.PurchaseResponse( (String)s_CurrentAction.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ), 2 ); 
			                
			                checkRequestQueue();
			                return; 
			            }

			            // Only products flagged isMaintained are checked for a stored state of 1.
			            // For example, with ids {"x","y"}, state {0,1} and a maintained "y", index
			            // 1 holds 1, so the purchase is not started.
			            boolean owned = false;

			            IAPManager.IAPProductData product = IAPManager.getProductById( mItemId );
			            if( product != null && product.isMaintained )
			            { 
			                int iapId = getProductIndex( mItemId );
			                if( m_pProducstState[iapId] == 1 ) 
			                { 
			                    owned = true; 
			                } 
			            } 

			            if( !owned )
			            {
			            	startIAPCheck(forceIapInstall);
			            }
			            else
			            {
			                // Item owned. Ignoring invocation and showing a "Item owned message"
			                if( AppConfig.isDebugEnabled() )
			                	Log.w(TAG, "item " + mItemId + "owned.Canceling purchase" );

				            // For an owned item the dialog is the only feedback; the action ends
				            // and the next queued request runs.
				            mSamsungIapHelper.showIapDialog(
			            		mainActivity, 
			            		mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ), 
				                mainActivity.getString( IAPManager.getIdentifier("msg_item_owned", "string") ), 
				                false, null);
				            
				            s_CurrentAction = null;
				            
				            checkRequestQueue();
			            }	              
				     } 
					 break;
				// Restore needs only the package check here; the rest of its flow is driven from
				// startIAPCheck.
				case Restore:
					{
						if( AppConfig.isDebugEnabled() )
			        		Log.e(TAG, "Getting purchase hystory" );
						
						startIAPCheck(forceIapInstall);
					}
					break;
				// GetItems also starts from the package check; when the package is ready it goes
				// straight to getItemListService.
				case GetItems:
					{
						if( AppConfig.isDebugEnabled() )
			        		Log.e(TAG, "Getting item list" );
						
						startIAPCheck(forceIapInstall);
					}
					break;
				// Any other action type is not handled, and control passes to the queue.
				default:
					{
						checkRequestQueue();
					}
					break;
			}
		}
		else
		{
			// While another action is busy, this one waits until a completion path calls
			// checkRequestQueue.
			s_IAPRequestQueue.add(action);
		}
	}
	
	/**
	 * Reads each product's flag with a default of 0, so unknown or never-saved ids count as not
	 * owned. The array is allocated only on the first call.
	 */
	public void loadPrefs()
	{
		if( AppConfig.isDebugEnabled() )
	       Log.d( TAG, "Loading IAP Purchase Data" );

	    SharedPreferences settings = mainActivity.getSharedPreferences(IAP_SAMSUNG_PREFS, 0);
	    if( settings == null || m_pIAPIids == null ) return;
	    
	    if( m_pProducstState == null )
	    	m_pProducstState = new int[m_pIAPIids.length]; 
	    
	    for( int i = 0; i < m_pIAPIids.length; i++ ) 
		{ 
	    	m_pProducstState[i] = settings.getInt( m_pIAPIids[i], 0 ); 
		} 
	}
	
	/**
	 * Writes every flag under its product id. It expects m_pProducstState to have the same length
	 * as m_pIAPIids.
	 */
	public void savePrefs()
	{
		if( AppConfig.isDebugEnabled() )
		       Log.d( TAG, "Savind IAP Purchase data" );
		
	    SharedPreferences settings = mainActivity.getSharedPreferences(IAP_SAMSUNG_PREFS, 0);
	    if( settings == null ) return;

	    SharedPreferences.Editor spEdit = settings.edit(); 
	    
	    if( m_pIAPIids != null )
	    {
	        for( int i = 0; i < m_pIAPIids.length; i++ ) 
		    { 
		        spEdit.putInt( m_pIAPIids[i], m_pProducstState[i] ); 
		    } 
	    }
	    
	    // commit writes synchronously before returning.
	    spEdit.commit();
	}
	
	/**
	 * Runs only after an install was launched. If the package is now installed and valid, the
	 * queue is rebuilt and started. If it is still missing, the flag stays set, so the next resume
	 * checks again.
	 */
	void onResume()
	{
		if( s_bWaitingForIapInstall == true )
		{
			if( mainActivity != null && mSamsungIapHelper != null )
			{
				if( mSamsungIapHelper.isInstalledIapPackage( mainActivity) && 
					mSamsungIapHelper.isValidIapPackage( mainActivity) )
				{
					// Anything queued before the install is dropped. GetItems goes in before
					// Restore, so product details load before ownership is rebuilt.
					s_IAPRequestQueue.clear();
					
					IAPAction iapActionList = new IAPAction(IAPAction.Type.GetItems, null );
					IAPAction iapActionRestore = new IAPAction(IAPAction.Type.Restore, null );
					s_IAPRequestQueue.add( iapActionList );
					s_IAPRequestQueue.add( iapActionRestore );				 
					s_CurrentAction = null;
					checkRequestQueue();
					
					// The flag is cleared only after a successful check, so a failed check on
					// resume is retried later.
					s_bWaitingForIapInstall = false;
				}
			}
			else
			{
				if( s_CurrentAction.getType() == IAPAction.Type.Purchase && s_CurrentAction.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ) != null ) 
	                IAPManager.PurchaseResponse( (String)s_CurrentAction.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ), 1 );
				s_CurrentAction = null;
				s_IAPRequestQueue.clear();
			}
		}
	}
	
	/**
	 * Reports stored ownership without contacting the store. Each maintained product gets 7 if its
	 * flag is 1 and 3 otherwise; for example, flags {1,0} on two maintained products give 7 and
	 * then 3.
	 */
	public void checkProductsStateCallback() 
	{
		if( m_pIAPIids == null || m_pProducstState == null )
		{
			if( AppConfig.isDebugEnabled() )
				Log.e(TAG, "checkProductsStateCallback - Local Purchase Restore failed" );
			return;
		}
		
	    for( int i = 0; i < m_pIAPIids.length; i++ ) 
	    { 
	        IAPManager.IAPProductData product = IAPManager.getProductById( m_pIAPIids[i] ); 
	        if( product == null )
	        {
	            if( AppConfig.isDebugEnabled() )
	                Log.w( TAG, "checkProductsStateCallback - Could not get procuct for id: " + m_pIAPIids[i] );
	            continue;
	        }
	        
	        if( product.isMaintained ) 
	        { 
	            IAPManager.PurchaseResponse( m_pIAPIids[i], m_pProducstState[i] == 1 ? 7 : 3 );  
	        } 
	    } 
	}

	/**
	 * Queues or starts a GetItems action, which ends in sendProductInfoToApp once the item list
	 * arrives.
	 */
	public void CheckProductsState()
	{
		IAPAction iapAction = new IAPAction( IAPAction.Type.GetItems, null );
		executeIAPAction(iapAction);
	}
	
	/**
	 * Used only when IAPManager is not connected. It fills each product's title, description and
	 * price from string resources named reduced_id plus "_title", "_description" and "_price"; for
	 * example, reduced_id "gems" looks up "gems_title".
	 */
	public void initProductInfos()
	{
		if( !IAPManager.isConnected() ) 
		{ 
			String iapIds[] = new String[IAPManager.getProducts().size()]         ; 
			String iapLocalIds[] = new String[IAPManager.getProducts().size()]    ; 
			String iapTitles[] = new String[IAPManager.getProducts().size()]      ; 
			String iapDescriptions[] = new String[IAPManager.getProducts().size()]; 
			String iapPrices[] = new String[IAPManager.getProducts().size()]      ;
			 
			 int currentProduct = 0;
			 boolean all_ok = true;
			 for(IAPManager.IAPProductData product : IAPManager.getProducts())
			 {
				 // getIdentifier returns 0 for a missing resource, and in that case the product
				 // keeps its current field value.
				 int id_title = IAPManager.getIdentifier( product.reduced_id + "_" + "title", "string" );
				 if( id_title == 0 )
				 {
					 if( !IAPManager.isNativeEnabled() )
						 Log.e( DEBUG_TAG, "String " + product.reduced_id + "_title" + " not found. Make sure you added strings_iap _products.xml in res/values folder" );	
				 }
				 else
					 product.title = mainActivity.getString(id_title);

				 int id_description = IAPManager.getIdentifier( product.reduced_id + "_" + "description", "string" );
				 if( id_description == 0 )
				 {
					 if( !IAPManager.isNativeEnabled() ) 
					 Log.e( DEBUG_TAG, "String " + product.reduced_id + "_description" + " not found. Make sure you added strings_iap _products.xml in res/values folder" );
				 }
				 else
					 product.description = mainActivity.getString(id_description);

				 int id_price = IAPManager.getIdentifier( product.reduced_id + "_" + "price", "string" );
				 if( id_price == 0 )
				 {
					 if( !IAPManager.isNativeEnabled() )
						 Log.e( DEBUG_TAG, "String " + product.reduced_id + "_price" + " not found. Make sure you added strings_iap _products.xml in res/values folder" );	
				 }
				 else
					 product.price = mainActivity.getString(id_price);
				 
				 // all_ok sticks at false: once any product lacks a field, no later product is
				 // copied and setAllIAPProductDetails is skipped for the whole list.
				 all_ok = ( all_ok == true && product.reduced_id != null && product.id != null && product.title != null && product.description != null && product.price != null ? true : false );
				 
				 // currentProduct counts only the copied rows, so the arrays fill from index 0 in
				 // product order.
				 if( all_ok )
				 {
					 iapLocalIds[currentProduct] = product.reduced_id;
					 iapIds[currentProduct] = product.id;
					 iapTitles[currentProduct] = product.title;
					 iapDescriptions[currentProduct] = product.description;
					 iapPrices[currentProduct] = product.price;					 
					 currentProduct++;
				 }
			 }		 		 
			
			 if( all_ok )
		         IAPManager.setAllIAPProductDetails( iapIds,  iapLocalIds, iapPrices, iapTitles, iapDescriptions, " ", " " );
			 else if( AppConfig.isDebugEnabled() )
				 Log.e(DEBUG_TAG, "IAP Products not set up properly" );
			
			 // Debug dump of every product, including those not copied.
			 if( AppConfig.isDebugEnabled() )
			 {
			     for( int i = 0; i < IAPManager.getProducts().size(); i++ )
			     {	 
			    	IAPManager.IAPProductData product = IAPManager.getProducts().get(i);	     	 
			        Log.v( DEBUG_TAG, "PRODUCTS[" + i + "].id=" + product.id );
			        Log.v( DEBUG_TAG, "PRODUCTS[" + i + "].reduces_is=" + product.reduced_id );
			        Log.v( DEBUG_TAG, "PRODUCTS[" + i + "].title=" + product.title );			 
			        Log.v( DEBUG_TAG, "PRODUCTS[" + i + "].descriptions=" + product.description );			 
			        Log.v( DEBUG_TAG, "PRODUCTS[" + i + "].price=" + product.price );
			     }
			 }
		 }		
	}
	
	
	/**
	 * Offline, ownership comes from the saved prefs through checkProductsStateCallback. Online, a
	 * Restore action with force install runs through the store.
	 */
	public void RestorePurchases()
	{
		if( !IAPManager.isConnected() ) 
		{ 
	        checkProductsStateCallback();
		}
		else
		{
			IAPAction iapAction = new IAPAction( IAPAction.Type.Restore, null );
			iapAction.putExtraParam( IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL, true);
			
			executeIAPAction(iapAction);
		}
	}
	
	/**
	 * A purchase always carries the item id and force install, so a missing IAP package leads to
	 * the installer rather than a silent drop.
	 */
	public void makeRequestPurchase( String _id ) 
	{
		HashMap<String, Object> extraParams = new HashMap<String, Object>();
		
		extraParams.put( IAP_ACTION_PARAM_KEY_ITEM_ID, _id);
		extraParams.put( IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL, true);
		IAPAction iapAction = new IAPAction( IAPAction.Type.Purchase, extraParams );
		
		executeIAPAction(iapAction);	
	}
	
	/**
	 * The prices passed here stay empty strings until sendProductInfoToApp fills them from the
	 * store's item list.
	 */
	public void getPricingInfo()
	{
		 if( AppConfig.isDebugEnabled() )
			 Log.v( TAG, "getPricingInfo()" );
		 
		 IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);

	}
	
	/**
	 * Checks the package before any service call: installed and valid continues the action,
	 * installed but invalid aborts everything, and missing either launches the installer or drops
	 * the action.
	 */
	private void startIAPCheck(boolean _forceIapPackageInstall )
	{
		if( s_CurrentAction == null )
		{
			if( AppConfig.isDebugEnabled() )
				Log.e( TAG, "No action in iapcheck" );
		}
		
		if( mSamsungIapHelper.isInstalledIapPackage( mainActivity) ){
			
			// installed IAP package must also be valid
			if( mSamsungIapHelper.isValidIapPackage( mainActivity) )
			{
				// GetItems binds right away. Restore and Purchase first open the account activity,
				// and onActivityResult request code 2 continues these types after login.
				switch(  s_CurrentAction.getType() )
				{
					case GetItems:
						getItemListService();
						break;
						
					case Restore:
					case Purchase:			
						mSamsungIapHelper.showProgressDialog(mainActivity);
						mSamsungIapHelper.startAccountActivity(mainActivity);
						break;
						
					default:
						Log.i(TAG, "ERROR! Samsung IAP. Current Request not set." );
						break;
				}				
				
			} else {
				// An invalid package ends the current action with code 1 for a purchase and also
				// drops every queued request.
				mSamsungIapHelper.showIapDialog(
						mainActivity, 
						mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ), 
					    mainActivity.getString( IAPManager.getIdentifier("invalid_iap_package", "string") ), 
					    false, null);
				
				if( s_CurrentAction.getType() == IAPAction.Type.Purchase && s_CurrentAction.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ) != null )
					IAPManager.PurchaseResponse( (String)s_CurrentAction.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ), 1 );
				s_IAPRequestQueue.clear();
				s_CurrentAction = null;
				
				if( AppConfig.isDebugEnabled() )
					Log.d( TAG, "Invalid IAP Package!!" );
			}
			
		} else {
			// With force install, the installer starts, a purchase is reported with code 0, the
			// queue is cleared and onResume picks up from s_bWaitingForIapInstall. Without it,
			// only this action is dropped and the queue moves on.
			if( _forceIapPackageInstall )
			{
				mSamsungIapHelper.installIapPackage(mainActivity);
				if( s_CurrentAction.getType() == IAPAction.Type.Purchase && s_CurrentAction.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ) != null )
					IAPManager.PurchaseResponse( (String)s_CurrentAction.getExtraParam( IAP_ACTION_PARAM_KEY_ITEM_ID ), 0 );
				s_IAPRequestQueue.clear();
				s_CurrentAction = null;
				s_bWaitingForIapInstall = true;
			}
			else
			{
				s_CurrentAction = null;
				checkRequestQueue();
			}
		}
	}
	
	/** 
	 * Binds the IAP service and requests the item list of the group.
	 */
	public void getItemListService() 
	{
		// A bind result of 0 means success. The group's items are then requested with the
		// arguments 1 and 15 and mItemType, and the outcome arrives in onFinishedGetItemList.
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() 
		{
			@Override
			public void onBindIapFinished(int result) 
			{
				
				if (0 == result) 
				{					
					mSamsungIapHelper.safeGetItemList( mainActivity, mItemGroupId, 1, 15, mItemType);					
				} 
				else 
				{
					/**
					 * fail to bind the IAP service
					 */
					mSamsungIapHelper.dismissProgressDialog();
					// On a bind failure the progress dialog closes, an error is shown, and the
					// next request runs.
					mSamsungIapHelper.showIapDialog(
		                    mainActivity, mainActivity.getString(IAPManager.getIdentifier("in_app_purchase", "string") ),
		                    mainActivity.getString(IAPManager.getIdentifier("msg_iap_service_bind_failed", "string")), false, null);
					
					s_CurrentAction = null;
					checkRequestQueue();
				}
				
			}
		});
	}
	/** 
	 * Binds the IAP service and initializes IAP; the inbox list is requested once init succeeds.
	 */
	public void getItemInboxListService() 
	{
		// After a successful bind, IAP is initialized; onSucceedInitIap then asks for the inbox
		// when the current action is Restore.
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() 
		{
			@Override
			public void onBindIapFinished(int result) 
			{
				if ( 0 == result ) 
				{
					mSamsungIapHelper.safeInitIap(mainActivity);
				} 
				else 
				{
					mSamsungIapHelper.dismissProgressDialog();
					mSamsungIapHelper.showIapDialog(
		                    mainActivity, mainActivity.getString(IAPManager.getIdentifier("in_app_purchase", "string") ),
		                    mainActivity.getString(IAPManager.getIdentifier("msg_iap_service_bind_failed", "string")), false, null);
					
					s_CurrentAction = null;
					checkRequestQueue();
				}
			}
		});
	}
	
	/**
	 * Same bind-then-init sequence as getItemInboxListService, used for Purchase; onSucceedInitIap
	 * then starts the purchase.
	 */
	public void bindIapService()
	{
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() 
		{
			@Override
			public void onBindIapFinished(int result) 
			{
				if( 0 == result ) 
				{
					mSamsungIapHelper.safeInitIap(mainActivity);								
				} 
				else 
				{
					mSamsungIapHelper.dismissProgressDialog();
					mSamsungIapHelper.showIapDialog(
		                    mainActivity, 
		                    mainActivity.getString(IAPManager.getIdentifier("in_app_purchase", "string") ),
		                    mainActivity.getString(IAPManager.getIdentifier("msg_iap_service_bind_failed", "string")), 
		                    false, null);
					
					s_CurrentAction = null;
					checkRequestQueue();
				}
			}
		});
	}
	
	/**
	 * Callback 
	 */
	public void onActivityResult(int _requestCode, int _resultCode, Intent _intent)
	{
		// Request code 1 carries the payment outcome with STATUS_CODE and RESULT_OBJECT extras.
		// Code 2 is the account step that continues Restore, Purchase or GetItems.
		switch (_requestCode) 
		{
			case 1: 
				{
					String thirdPartyName = null;
					// statusCode starts at 1, so only a STATUS_CODE of 0 read from the extras
					// leads to verification.
					int statusCode= 1;
					String errorString = "";
					String itemId = null;
					
					if (null != _intent) 
					{
						Bundle extras = _intent.getExtras();					
						if (null != extras) 
						{
							thirdPartyName = extras.getString("THIRD_PARTY_NAME");
							statusCode = extras.getInt("STATUS_CODE");
							errorString = extras.getString("ERROR_STRING");
							itemId = extras.getString("ITEM_ID");
							
							if( AppConfig.isDebugEnabled() )
							{
								Log.i(TAG, "Extras is: " + extras.toString() );
								Log.i(TAG, 
										"3rdParty Name : "+ thirdPartyName + "\n"
											+ "ItemId        : "+ itemId + "\n"
											+ "StatusCode    : "+ statusCode + "\n"
											+ "errorString   : "+ errorString);
							}
						}
						else
						{
							// An intent with no extras is treated as a failed payment: a purchase
							// is reported with code 1 and the next request runs.
							mSamsungIapHelper.showIapDialog(
			                        mainActivity, 
			                        mainActivity.getString(IAPManager.getIdentifier("dlg_title_payment_error", "string") ), 
			                        mainActivity.getString(IAPManager.getIdentifier("msg_payment_was_not_processed_successfully", "string")), 
			                        false, null);
							
							// if purchase failed, set current action to null.
							if( s_CurrentAction != null && s_CurrentAction.getType() == IAPAction.Type.Purchase ) 
								IAPManager.PurchaseResponse( mItemId, 1 );
							
							s_CurrentAction = null; 
							checkRequestQueue();
						}
					
						if(Activity.RESULT_OK == _resultCode)
						{
							// RESULT_OBJECT is parsed into a PurchaseVO and handed to the helper
							// for verification. This path leaves s_CurrentAction set, so the queue
							// waits for a later callback.
							if (0 == statusCode) 
							{												
								PurchaseVO purchaseVo = new PurchaseVO(extras.getString("RESULT_OBJECT"));
								mSamsungIapHelper.verifyPurchaseResult(mainActivity, purchaseVo);
							}
							else
							{
								// A non-zero status shows the helper-supplied error string and
								// reports the purchase with code 1.
								mSamsungIapHelper.showIapDialog(
				                        mainActivity, 
				                        mainActivity.getString(IAPManager.getIdentifier("dlg_title_payment_error", "string") ), 
				                        errorString, 
				                        false, null);
								
								if( s_CurrentAction.getType() == IAPAction.Type.Purchase ) 
									IAPManager.PurchaseResponse( mItemId, 1 );
					                
					            s_CurrentAction = null; 
					            checkRequestQueue();
							}
						} 
						else if(Activity.RESULT_CANCELED == _resultCode)
						{
							// A payment screen closed by the user reports the purchase with code
							// 0.
							if( s_CurrentAction.getType() == IAPAction.Type.Purchase ) 
								IAPManager.PurchaseResponse( mItemId, 0 ); 
							
							s_CurrentAction = null;		
							checkRequestQueue();
						}
					}
				}
				break;
	         
			case 2: 
				{ // Check request for IAP Package.				
					if (Activity.RESULT_OK == _resultCode) // Login success.
					{
						// After a successful login every type converges on onSucceedInitIap.
						// GetItems initializes directly, while Restore and Purchase bind the
						// service first.
						switch(  s_CurrentAction.getType() )
						{
							case GetItems:
								mSamsungIapHelper.safeInitIap(mainActivity);
								break;
							case Restore:
								getItemInboxListService();
								break;
							
							case Purchase:
								bindIapService();
								break;
								
							default:
								Log.i(TAG, "Error! Current Request not set!" );
								break;
						}
					} else if(Activity.RESULT_CANCELED == _resultCode) 
					{
						// A cancelled login reports a purchase with code 0 and moves on to the
						// next request.
						mSamsungIapHelper.dismissProgressDialog();
				    	if( s_CurrentAction.getType() == IAPAction.Type.Purchase ) 
					        IAPManager.PurchaseResponse( mItemId, 0 );
					    
					    s_CurrentAction = null;
					    checkRequestQueue();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Callback 
	 */
	@Override
	public void onSucceedInitIap()
	{
		mSamsungIapHelper.dismissProgressDialog();
		
		if( AppConfig.isDebugEnabled() )
			Log.d( TAG, "onSucceedInitIap with m_nCurrentAction.type = " + s_CurrentAction.getType() + " & mItemGroupId = " + mItemGroupId + " & mItemId = " + mItemId );			
		
		// Chooses the next store call from the current action type; GetItems has no further step
		// here.
		switch(  s_CurrentAction.getType() )
		{
			case GetItems:
				break;
			case Restore: 
				{	
					// The inbox is asked for from a fixed start date up to today, formatted as
					// yyyyMMdd in the default locale, and the result arrives in
					// OnFinishedGetInboxList.
					Date d = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());             
					String today = sdf.format(d);
					mSamsungIapHelper.safeGetItemInboxTask(mainActivity, mItemGroupId, 1, 15, "20130101", today);
				}
				break;
			case Purchase:
				// Passes 1, the same value onActivityResult handles as the payment-result case.
				mSamsungIapHelper.startPurchase(mainActivity, 1, mItemGroupId, mItemId);
				break;
			default:
				Log.i(TAG, "Error! Current Request not set!" );
				break;
		}
	}
	
	/**
	 * Callback (User case API) 
	 */
	@Override
	public void OnFinishedGetInboxList (boolean _result, ErrorVO error, ArrayList<InBoxVO> _inboxList) 
	{
		if( AppConfig.isDebugEnabled() )
			Log.i(TAG, "getInboxList has finished successfully");
		
		mSamsungIapHelper.dismissProgressDialog();
		// Success needs both _result and an error code of 0; every branch ends the action and
		// advances the queue.
		if (_result)
		{			
			if( error.getErrorCode() == 0 )
			{
				// On success the inbox is copied before sendPurchaseInfoToApp, because that method
				// rebuilds ownership from mInboxVOList.
				IAPManager.onRestoreSucceded();
				
				mInboxVOList.clear();
				mInboxVOList.addAll(_inboxList);
				
				sendPurchaseInfoToApp();
				s_CurrentAction = null;
				checkRequestQueue();
			}
			else
			{
				// A store error adds the helper's error string to the dialog and marks the restore
				// as failed.
				IAPManager.onRestoreFailed();
				
				mSamsungIapHelper.showIapDialog(
	                    mainActivity, 
	                    mainActivity.getString(IAPManager.getIdentifier("in_app_purchase", "string") ),
	                    mainActivity.getString(IAPManager.getIdentifier("msg_failed_to_load_list_of_purchase", "string")) + "\n\n"
	                    + error.getErrorString(), 
	                    false, null );
				
				s_CurrentAction = null;
				checkRequestQueue();
			}
		}
		else
		{
			IAPManager.onRestoreFailed();
			
			mSamsungIapHelper.showIapDialog(
                    mainActivity, 
                    mainActivity.getString(IAPManager.getIdentifier("in_app_purchase", "string") ),
                    mainActivity.getString(IAPManager.getIdentifier("msg_failed_to_load_list_of_purchase", "string")), 
                    false, null);
			
			s_CurrentAction = null;
			checkRequestQueue();
		}		
	}

	/**************************************************************************
	
    	    Callback (User case API) 

	**************************************************************************/
	@Override
	public void onFinishedGetItemList (boolean _result, ErrorVO error, ArrayList<ItemVO> _itemList) 
	{
		mSamsungIapHelper.dismissProgressDialog();

		// Success needs both _result and error code 0. Only the error-code branch notifies native
		// code of the failure; when _result is false only a dialog is shown.
		if (_result) 
		{
			if( error.getErrorCode() == 0 )
			{			
				// The list is copied before sendProductInfoToApp, which reads mItemVOList.
				mItemVOList.clear();
				mItemVOList.addAll(_itemList);
				
				sendProductInfoToApp();
				s_CurrentAction = null;
				checkRequestQueue();
			}
			else
			{
				if( AppConfig.isNativeEnabled() )
					IAPManager.nativeCheckProductsStateFailedCallback();
				
				mSamsungIapHelper.showIapDialog(
						mainActivity, 
	                    mainActivity.getString(IAPManager.getIdentifier("in_app_purchase", "string") ),
	                    mainActivity.getString(IAPManager.getIdentifier("msg_failed_to_load_list_of_product", "string")) + "\n\n"
	                    + error.getErrorString(), 
	                    false, null);
				
				s_CurrentAction = null;
				checkRequestQueue();			
			}
		}
		else
		{
			mSamsungIapHelper.showIapDialog(
                    mainActivity, 
                    mainActivity.getString(IAPManager.getIdentifier("in_app_purchase", "string") ),
                    mainActivity.getString(IAPManager.getIdentifier("msg_failed_to_load_list_of_product", "string")), 
                    false, null);
			
			s_CurrentAction = null;
			checkRequestQueue();
		}		
	}

	/**************************************************************************
	
    	    Callback (User case API) 

	**************************************************************************/
	@Override
	public void OnFinishedPurchase(boolean success, String _id) 
	{
		// An id found in m_pIAPIids has its flag set to 1 on success and 0 on failure, and the
		// flags are saved. An unknown id (-1) skips the update but is still reported, with 2 for
		// success and 1 for failure.
		int iapIndex = getProductIndex(_id);
    	if( iapIndex >= 0 && iapIndex < m_pProducstState.length )
    	{
    		m_pProducstState[getProductIndex(_id)] = success == true ? 1 : 0;
    		savePrefs();
    	}
		
		IAPManager.PurchaseResponse(_id, success == true ? 2 : 1 );
		s_CurrentAction = null;
		checkRequestQueue();
	}

	/**
	 * Matches each returned item to a product by case-insensitive id. Slot k in the price,
	 * description and name arrays is its position in IAPManager.getProducts(), so that list must
	 * follow the order of m_pIAPIids.
	 */
	private void sendProductInfoToApp()
	{
		for( int i = 0; i < mItemVOList.size(); i++)
		{
			ItemVO currentItemVO = mItemVOList.get(i);
			if( currentItemVO != null )
			{
				int k;
				IAPManager.IAPProductData product = null;
				for( k = 0; k < IAPManager.getProducts().size(); k++ )
				{
				   if( IAPManager.getProducts().get(k).id.equalsIgnoreCase(currentItemVO.getItemId()) )
				   {
					   product = IAPManager.getProducts().get(k);
					   break;
				   }
				}		
				
				if( product != null )
				{
					// The currency comes from the first matched item only; later items never
					// replace it.
					if( m_pIAPCurrencyUnit == null )
						m_pIAPCurrencyUnit = currentItemVO.getCurrencyUnit();
		
					product.description = currentItemVO.getItemDesc();
					product.price = currentItemVO.getItemPrice().toString();
					product.title = currentItemVO.getItemName();
					
					m_pIAPPrices[k] = product.price;
					m_pIAPDesc[k] = product.description;		    	
					m_pIAPProductNames[k] = product.title;
				}
				else
				{
					Log.i(TAG, "Serious error in Samsung IAP! IAP Id's are not what we expected!" );
					if( AppConfig.isNativeEnabled() )
						IAPManager.nativeCheckProductsStateFailedCallback();
					return;
				}
			}
		}
		
		// Publishes the filled arrays. With native enabled, native code also gets success, prices
		// and currency, then saves them locally.
		IAPManager.setAllIAPProductDetails(m_pIAPIids, IAPManager.getIAPLocalIds(), m_pIAPPrices, m_pIAPProductNames, 
				m_pIAPDesc, m_pIAPCurrencyUnit, null);
		
		if( AppConfig.isNativeEnabled() )
		{
			IAPManager.nativeCheckProductsStateSuccesCallback();
			IAPManager.nativeSetPricesCallback(m_pIAPPrices);
			IAPManager.nativeSetCurrencyCallback(m_pIAPCurrencyUnit);
			IAPManager.nativeSaveLocalPricesAndCurrency();
		}
	}
	
	/**
	 * Rebuilds ownership from the inbox alone. Every flag is reset to 0, then each maintained
	 * product found in the inbox (case-insensitive id) is set to 1 and reported with 7; one not
	 * found is reported with 3. For example, inbox item "GEMS_PACK" matches product "gems_pack".
	 * Non-maintained products stay at 0.
	 */
	private void sendPurchaseInfoToApp()
	{
		// The reset means an item missing from the inbox loses any ownership saved earlier.
		for( int i = 0; i < m_pProducstState.length; i++ )
			m_pProducstState[i] = 0;
		
		for( int i = 0; i < IAPManager.getProducts().size(); i++ )
		{	
			IAPManager.IAPProductData product = IAPManager.getProducts().get(i);
			if( product.isMaintained )
			{                    
				boolean found = false;
				for( int j = 0; j < mInboxVOList.size(); j++)
				{
					if( mInboxVOList.get(j).getItemId().equalsIgnoreCase(product.id) )
					{
						found = true;
						break;
					}
				}

				int iapProductIndex = getProductIndex( product.id );
				if( iapProductIndex >= 0 && iapProductIndex < m_pProducstState.length )
					m_pProducstState[iapProductIndex] = found == true ? 1 : 0;
				
				IAPManager.PurchaseResponse( product.id, found == true ? 7 : 3 );
			}
		}         
		
		// Saves after the loop, so the prefs match the rebuilt flags.
		savePrefs();
	}

	/**
	 * Stops the helper's task and drops the per-session data; the static queue and s_CurrentAction
	 * are left as they are.
	 */
	public void Cleanup()
	{
		if( mSamsungIapHelper != null )
			mSamsungIapHelper.stopRunningTask();
		m_pProducstState 		= null;
		mainActivity 			= null;
		m_pIAPPrices			= null;
		m_pIAPProductNames 	    = null;
		m_pIAPDesc  			= null;
		m_pIAPIids				= null;
		m_pIAPCurrencyUnit	    = null;
		mItemVOList.clear();
		mInboxVOList.clear();
		
		s_bWaitingForIapInstall = false;
	}
	
	/**
	 * Returns IAPManager's default currency until an item list has supplied a unit.
	 */
	public String GetCurrency()
	{
		return m_pIAPCurrencyUnit == null ? IAPManager.s_szDefaultCurrency : m_pIAPCurrencyUnit;
	}
}
