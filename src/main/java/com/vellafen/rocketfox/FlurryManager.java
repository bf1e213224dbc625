/*
 * Wraps Flurry analytics sessions, event logging and video ads behind static calls. init starts a
 * session, stores the activity and sets the initialised flag. The event and session methods check
 * that flag and only log "not initialised" when it is unset. The two ad methods skip that check
 * and use the stored activity directly, so init must have succeeded before either is called.
 */
package com.vellafen.rocketfox;

import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryManager 
{
	private final static String tag = "FlurryManager";
	
	/**
	 * Set only by init when it gets a non-null key; EndSession leaves it set.
	 */
	private static boolean s_flurryInitialised = false;
	
	static RocketFoxActivity m_MainObject;
	
	/**
	 * A null key leaves the manager uninitialised. Test ads are enabled exactly when debugging is
	 * on.
	 */
	public static void init(RocketFoxActivity activity, String key)
	{
		if(key != null)
		{
			if(RocketFoxActivity.debugging)
				Log.d(tag, "Init Fliurry Manager");
			
			FlurryAgent.onStartSession(activity, key);
			if(RocketFoxActivity.debugging)
				FlurryAds.enableTestAds(true);
			else
				FlurryAds.enableTestAds(false);
			
			m_MainObject = activity;
			s_flurryInitialised = true;
			// The activity itself receives ad callbacks.
			FlurryAds.setAdListener(m_MainObject);
		}
	}
	
	public static void LogEvent(String eventName)
	{
		if(!s_flurryInitialised)
		{
			Log.d(tag, "Flurry not initialised");
		}
		else
		{
			if(RocketFoxActivity.debugging)
				Log.d(tag, "Logging Flurry Event: " + eventName);
		
			FlurryAgent.logEvent(eventName);
		}
	}
	
	public static void LogTimedEvent(String eventName)
	{
		if(!s_flurryInitialised)
		{
			Log.d(tag, "Flurry not initialised");
		}
		else
		{
			if(RocketFoxActivity.debugging)
				Log.d(tag, "Logging Flurry Tiemd Event: " + eventName);
		
			FlurryAgent.logEvent(eventName, true);
		}
	}
	
	public static void EndTimedEvent(String eventName)
	{
		if(!s_flurryInitialised)
		{
			Log.d(tag, "Flurry not initialised");
		}
		else
		{
			if(RocketFoxActivity.debugging)
				Log.d(tag, "Logging Flurry Timed Event End. Event : " + eventName);
		
			FlurryAgent.endTimedEvent(eventName);
		}
	}
	
	public static void LogEventWithParameters(String eventName, String[] parameterNames,  String[] parameterValues, int parameterCount, boolean timed)
	{
		if(!s_flurryInitialised)
		{
			Log.d(tag, "Flurry not initialised");
		}
		else
		{
			if(RocketFoxActivity.debugging)
				Log.d(tag, "Logging Flurry Event.Timed: " + timed);
			
			HashMap<String, String> flurryParameters = new HashMap<String, String>();
			
			for(int i = 0; i < parameterCount; i++)
			{
				// Duplicate names keep the last value; parameterCount must not exceed either array length.
				flurryParameters.put(parameterNames[i], parameterValues[i]);
				Log.d(tag, "Parameter: " + parameterNames[i] + " for key: "+ parameterValues[i]);
			}
			
			FlurryAgent.logEvent(eventName, flurryParameters, timed);
		}
	}
	
	public static void LaunchFlurryAd()
	{
		if(RocketFoxActivity.debugging)
			Log.d(tag, "Fetch Flurry Video");
		// Fetches into the activity's content view at full-screen size. The ad-space name must
		// match the one DisplayAdReady uses.
		FlurryAds.fetchAd(m_MainObject, "Video Ad Space", (ViewGroup)m_MainObject.findViewById(android.R.id.content), FlurryAdSize.FULLSCREEN); 
	}
	
	public static void DisplayAdReady()
	{
		if(RocketFoxActivity.debugging)
			Log.d(tag, "Play Flurry Video");
		// No ad is shown once the full version is owned.
		if(!RocketFoxActivity.isFullVersion())
			FlurryAds.displayAd(m_MainObject, "Video Ad Space", (ViewGroup)m_MainObject.findViewById(android.R.id.content)); 
	}
	
	public static void EndSession()
	{
		if(!s_flurryInitialised)
		{
			Log.d(tag, "Flurry not initialised");
		}
		else
		{
			if(RocketFoxActivity.debugging)
				Log.d(tag, "Ending Flurry Session");
		
			FlurryAgent.onEndSession(m_MainObject);
		}
	}
}
