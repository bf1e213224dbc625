/*
 * Connects the IAPManagerMain billing layer to Unity. onCreate registers a delegate that forwards
 * only controller state and purchase results to this class's statics, then runs the billing setup
 * sequence. Requests arrive either by store id or by shop index, which getProductByIndex maps to
 * local ids. Results return to Unity through UnitySendMessage: a flattened product list for the
 * shop, a purchase status for maintained products, and a currency amount for consumables.
 */
package com.vellafen.rocketfox;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenlelor.iap.IAPManagerMain;
import com.unity3d.player.UnityPlayer;

public class IAPManagerRF
{
	private static boolean m_bSingleRequest = false;

	public static void onCreate(Activity inActivity)
	{
		// Of the delegate callbacks, only mogaEnabled and PurchaseResponse are forwarded; the rest
		// are left empty.
		IAPManagerMain.setResponseDelegate(new IAPManagerMain.ResponseDelegate() 
		{
			public void mogaEnabled(boolean val) 
			{
				IAPManagerRF.mogaEnabled(val);
			}

			@Override
			public void setIAPList(String[] list, int size,
					int payup_package_id, int mrc_index,
					int full_index) {
			}

			@Override
			public void PurchaseResponse(String productID,
					int state) {
				IAPManagerRF.PurchaseResponse(productID, state);
			}

			@Override
			public void callIAPWithNetworkError() {
			}

			@Override
			public void setIAPPricesAndApplicationDesc(String[] prices,
					String finalPrice) {
			}

			@Override
			public void setPurchaseFailedText(String text) {
			}
		});

		// Setup runs in the order onCreate, Init, restoreData, InitProductInfos, after the
		// delegate is registered.
		IAPManagerMain.onCreate(inActivity);
		IAPManagerMain.Init();
		IAPManagerMain.restoreData();
		IAPManagerMain.InitProductInfos();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		IAPManagerMain.onActivityResult(requestCode, resultCode, data);
	}

	public static void InitProductInfos()
	{
		IAPManagerMain.InitProductInfos();
	}

	public static void onStart(RelativeLayout adView)
	{
		IAPManagerMain.onStart(adView);
	}

	public static void onStop()
	{
		IAPManagerMain.onStop();
	}

	public static void onDestroy()
	{
		IAPManagerMain.onDestroy();
	}

	public static void restoreData()
	{
		IAPManagerMain.restoreData();
	}

	public static void checkProductsState() 
	{
		IAPManagerMain.checkProductsState();
	}

	public static void GetPricingInfo()
	{
		IAPManagerMain.GetPricingInfo();
	}

	public static void RequestProduct(String productID)
	{
		IAPManagerMain.RequestProduct( productID );

		m_bSingleRequest = true;
	}

	/**
	 * Each non-maintained product becomes "title|price|index|quantity;". The index is the
	 * product's position in getProducts(), not a count of listed items. For example, the product
	 * at position 2 with iapfoxfire1's id gives "title|price|2|1000;". When no product qualifies,
	 * an empty string is sent.
	 */
	public static void PopulateProductList()
	{
		String productList = "";

		for( int i = 0; i < IAPManagerMain.getProducts().size(); i++ )
		{	
			IAPManagerMain.IAPProductData product = IAPManagerMain.getProducts().get(i);

			if( !product.isMaintained )
			{
				String flatProduct = product.title + "|" + product.price + "|" + i + "|" + getFoxfireQuantityForConsumable( product.id );	
				productList = productList + flatProduct + ";";
			}
		}

		if(RocketFoxActivity.debugging)
		{
			Log.d("IAP", "UnityPlayer.UnitySendMessage: args: obj.name=Foxfire Shop function=PopulatePurchaseList function.arg-" + productList );
		}

		UnityPlayer.UnitySendMessage("Foxfire Shop", "PopulatePurchaseList", productList );
	}

	/**
	 * Matches the id against the four iapfoxfire local ids, giving 1000, 2500, 5000 or 10000; any
	 * other id gives 0.
	 */
	private static int getFoxfireQuantityForConsumable( String productID )
	{
		if( productID.equals(IAPManagerMain.getProductBylocalId("iapfoxfire1").id) ) return 1000;
		if( productID.equals(IAPManagerMain.getProductBylocalId("iapfoxfire2").id) ) return 2500;
		if( productID.equals(IAPManagerMain.getProductBylocalId("iapfoxfire3").id) ) return 5000;
		if( productID.equals(IAPManagerMain.getProductBylocalId("iapfoxfire4").id) ) return 10000;
		return 0;
	}

	public static void mogaEnabled(boolean enabled)
	{
		if( enabled )
		{
			UnityPlayer.UnitySendMessage( "Message Reciever", "PauseMogaController", "true" );	
		}
		else
		{
			UnityPlayer.UnitySendMessage( "Message Reciever", "PauseMogaController", "false" );
		}
	}

	public static void PurchaseResponse(String productID, int state)
	{
		IAPManagerMain.IAPProductData product = IAPManagerMain.getProductById(productID);

		if( product == null )
		{
			if( RocketFoxActivity.debugging )
				Log.d("IAP","PurchaseResponse w/ id=" + productID + " -> product unrecognized.");
		}	
		else
		{
			if( RocketFoxActivity.debugging )
				Log.d("IAP","PurchaseResponse w/ id=" + productID + " + state=" + state );

			// A maintained product sends its raw state to "Shop Rebound". A consumable goes to
			// "Foxfire Shop" instead.
			if( product.isMaintained )
			{	
				UnityPlayer.UnitySendMessage( "Shop Rebound", "PurchaseFullVersionResponse", "" + state );
			}
			else
			{
				// state 3 sends nothing; state 2 reports the foxfire amount, any other state reports -1
				if( state != 3 )
					UnityPlayer.UnitySendMessage( "Foxfire Shop", "PurchaseCompletedWithString", "" + ( state == 2 ? getFoxfireQuantityForConsumable(productID) : -1 ) );
			}
		}
	}

	/**
	 * Index 5 maps to removeads and 4 to iapfullunlock. Any other index maps to
	 * iapfoxfire(index+1), so 0..3 give iapfoxfire1..4 and 2 gives iapfoxfire3.
	 */
	private static IAPManagerMain.IAPProductData getProductByIndex( int index )
	{
		if( index == 5 ) return IAPManagerMain.getProductBylocalId("removeads");
		if( index == 4 ) return IAPManagerMain.getProductBylocalId("iapfullunlock");
		return IAPManagerMain.getProductBylocalId("iapfoxfire" + ( index + 1 ) );
	}

	public static void RequestProduct(int index)  
	{
		if( RocketFoxActivity.debugging )
			Log.d("IAP", "Request.Product w/ index=" + index );

		IAPManagerMain.IAPProductData product = getProductByIndex( index );
		// When no product matches the mapped local id, the request is skipped silently.
		if( product != null )
		{
			RequestProduct( product.id );
		}
	}
}
