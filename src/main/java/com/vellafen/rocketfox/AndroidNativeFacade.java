/*
 * Static entry points that report device and build flags as 1/0 integers, forward analytics events
 * to FlurryManager, and route purchase and restore requests to IAPManagerRF. Most methods return 0
 * whatever happens, so the return value carries no status. The flags come either from statics on
 * RocketFoxActivity or from fields and methods of the activity stored by SetMainObject.
 * SetMainObject must run before any method that uses that stored activity.
 */
package com.vellafen.rocketfox;

import android.util.Log;

import com.cynoren.InStorePromotion;
import com.zenlelor.ads.NMALib;
import com.zenlelor.iap.IAPManagerMain;

public class AndroidNativeFacade 
{
	private static final String NUSDK_TAG = "NUSDK";
	private static final String Twitter_tag = "TWITTER";
	private static final String Facebook_tag = "FACEBOOK";
	private static final String PlayHaven_TAG = "PLAYHAVEN";

	/**
	 * Set only by SetMainObject. Until then, every method that dereferences it throws
	 * NullPointerException, except JF_BuildVersion, whose catch returns "".
	 */
	private static RocketFoxActivity m_MainObject;
	
	/**
	 * Banner visibility changes only when the samsung flag is set; the nusdk flag only gates the
	 * debug log. Returns 0 either way.
	 */
	public static int JF_ResumeAdBar()
	{
		if(RocketFoxActivity.nusdk)
			if(RocketFoxActivity.debugging)
				Log.d(NUSDK_TAG, "STARTING AD BAR");
		
		if(RocketFoxActivity.samsung)
			NMALib.setBannersVisible(true);
		
		return 0;
	}
	
	public static int JF_SuspendAdBar()
	{
		if(RocketFoxActivity.nusdk)
			if(RocketFoxActivity.debugging)
			Log.d(NUSDK_TAG, "SUSPENDING AD BAR");
		if(RocketFoxActivity.samsung)
			NMALib.setBannersVisible(false);
		
		return 0;
	}
	
	public static int JF_StopAdBar(int shouldWait)
	{
		return 0;
	}
	
	public static int JF_NUSDK_AlertWindowEligible()
	{
		return 0;
	}
	
	public static int JF_FlurryLogEvent(String sEvent)
	{
		FlurryManager.LogEvent(sEvent);
		return 0;
	}
	
	/**
	 * Wraps the single pair into one-element arrays. Note that param becomes the value and key
	 * becomes the name.
	 */
	public static int JF_FlurryLogEventWithParam(String sEvent, String param, String key)
	{
		String[] paramArray = new String[1];
		paramArray[0] = param;
		
		String[] keyArray = new String[1];
		keyArray[0] = key;
		
		FlurryManager.LogEventWithParameters(sEvent, keyArray, paramArray, 1, false);
		
		return 0;
	}
	
	/**
	 * data holds n name/value pairs interleaved, with names at even indexes and values at odd
	 * ones. For example, n=2 with {"a","1","b","2"} gives names {a,b} and values {1,2}. data needs
	 * at least 2n entries, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public static int JF_FlurryLogEventWithParams(String event, int n, String[] data)
	{
		String[] parameterNames	= new String[n];
		String[] parameterValues= new String[n];
		
		for(int i = 0; i < n; i++)
		{
			parameterNames[i] = data[2*i];
			parameterValues[i] = data[2*i+1];
		}
		
		FlurryManager.LogEventWithParameters(event, parameterNames, parameterValues, n, false);
		
		return 0;
	}
	
	public static int JF_DrawText(String text, float linex, float liney, float r, float g, float b, float a)
	{
		return 0;
	}
	
	public static void SetMainObject(RocketFoxActivity main)
	{
		m_MainObject = main;
	}
	
	/**
	 * Any failure in the package lookup is caught and printed, leaving the empty default as the
	 * result.
	 */
	public static String JF_BuildVersion()
	{
		String versionNumber = "";

		try 
		{
			versionNumber = m_MainObject.getPackageManager().getPackageInfo(m_MainObject.getPackageName(), 0 ).versionName;
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		return versionNumber;
	}
	
	public static String JF_DeviceType()
	{
		return "unknown";
	}
	
	public static boolean JF_SplashComplete()
	{
		return true;
	}

	/**
	 * Marks the receiver as added before the check, then calls checkSendReward at once if a reward
	 * is already pending.
	 */
	public static int NotyfiMessageRecieverAdded()
	{
		if(RocketFoxActivity.debugging)
			Log.d("RocketFoxActivity", "Reciever Added");

		RocketFoxActivity.recieverAdded = true;		
		if( RocketFoxActivity.rewardAvailable )
		{
			RocketFoxActivity.checkSendReward();
		}
		
		return 0;
	}

	public static int JF_DoShowTwitter(String message, String splashLink, String imageURL)
	{
		if (RocketFoxActivity.debugging) 
		{
			Log.d(Twitter_tag, "JF_DoShowTwitter. Message: " + message);
			Log.e(Twitter_tag, "TODO: Reintegrate");
		}
		return(0);
	}

	public static int JF_DoShowFacebook( String title, String description, String deepLink, String imageURL )
	{
		if (RocketFoxActivity.debugging) 
		{
			Log.d(Facebook_tag, "JF_DoShowFacebook. Message: " + title );
			Log.d(Facebook_tag, "TODO : Reintegrate");
		}
		return(0);
	}
	
	/**
	 * Outside freemium builds this does nothing and still returns 0.
	 */
	public static int IAP_RequestProductData()
	{
		if( m_MainObject.freemium )
			IAPManagerRF.PopulateProductList();
		return 0;
	}

	public static int IAP_RequestProduct(int product)
	{
		IAPManagerRF.RequestProduct( product );
		return 0;
	}

	/**
	 * Restoring needs all three: freemium, a Google account, and an available network. restoreData
	 * runs before checkProductsState.
	 */
	public static int IAP_RestoreData()
	{
		if(m_MainObject.freemium && !RocketFoxActivity.noGoogleAcct && IAPManagerMain.isNetworkAvailable())
		{
			IAPManagerRF.restoreData();
			IAPManagerRF.checkProductsState();
		}
		return 0;
	}
	
	/**
	 * The item type is set before giveUnlockable is called; returns 1 on success and 0 otherwise.
	 */
	public static int BN_CheckoutPromotion()
	{
		InStorePromotion.setUnlockableType(InStorePromotion.ItemType.GAME_ITEM);
		boolean res = InStorePromotion.giveUnlockable(m_MainObject);

		return res?1:0;
	}

	public static int RF_IsFreemium()
	{
		return m_MainObject.freemium ? 1 : 0;
	}

	public static int RF_IsNook()
	{
		return RocketFoxActivity.isNook() ? 1 : 0;
	}

	public static String RF_GetQuality()
	{
		return m_MainObject.quality.toString();
	}

	/**
	 * Reports the same flag as RF_HasPlayhaven.
	 */
	public static int RF_HasMoreGames()
	{
		return RocketFoxActivity.playhaven_orig ? 1 : 0;
	}

	public static int RF_HasPlayhaven()
	{
		return RocketFoxActivity.playhaven_orig ? 1 : 0;
	}

	public static int RF_HasMoga()
	{
		return m_MainObject.moga ? 1 : 0;
	}

	public static int RF_IsSamsung()
	{
		return RocketFoxActivity.samsung ? 1 : 0;
	}

	/**
	 * Opens a fixed address through the activity's launchURL, passing false as the second
	 * argument.
	 */
	public static int RF_Comics_DoShow()
	{
		m_MainObject.launchURL("http://www.comics.example/strip/launch", false);
		return(0);
	}

	public static int RF_Truste_DoShow()
	{
		m_MainObject.launchURL("http://redirect.example/?id=PRIVACY_PAGE_ID", false);
		return(0);
	}

	public static int RF_HasFocus()
	{
		return m_MainObject.hasFocus ? 1 : 0;
	}

	public static int RF_IsDebugging()
	{
		return RocketFoxActivity.debugging ? 1 : 0;
	}
}
