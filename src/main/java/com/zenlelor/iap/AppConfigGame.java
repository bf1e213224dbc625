/*
 * Loads a separate static configuration from two compiled XML resources. Setup first reads
 * iap_type to set iapType and disables the market when that type is NONE. It then reads
 * iap_settings, where entry tags fill the key/value table served by getSetting and a debug tag
 * sets the debugging flag, and finally copies PACKAGE_NAME and developementBuild out of the table.
 * Because iap_type is read first, its debug log uses the debugging value already in place, which
 * is true by default.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfigGame 
{
	public enum IAPType
	{
		NONE,NOOK,GOOGLE,AMAZON,BDA,TMOBILE,SAMSUNG
	}
	
	//Names of the tags & properties in the iap_settings XML file.
	private static final String SETTINGS_ENTRY_TAG 	= "entry";
	private static final String SETTINGS_KEY_ATT 	= "key";
	private static final String SETTINGS_VALUE_ATT 	= "value";
	
	public static boolean DISABLE_MARKET = false;
	public static IAPType iapType = IAPType.NONE;
	public static String PACKAGE_NAME = null;
	
	public static boolean developementBuild = false;
	/**
	 * Only a debug tag with an enabled attribute in iap_settings changes this default.
	 */
	public static boolean debugging = true;
	
	//Names of the tags in the iap_type XML file.
	private static final String BUILD_IAP_TAG 	= "iap";
	private static final String BUILD_IAP_TAG_TYPE_ATT 	= "type";
	
	private static final String BUILD_DEBUG_TAG 	= "debug";
	private static final String BUILD_DEBUG_TAG_TYPE_ATT 	= "enabled";
	
	public static class Setting
	{	
		public enum ID
		{
			PACKAGE_NAME("package.name"),
			GOOGLE_PUBLIC_KEY("google.public.key"),
			TMOBILE_GAMEID("tmobile.gameid"),
			TMOBILE_MRC_INDEX("tmobile.mrc.index"),
			TMOBILE_FULLGAME_INDEX("tmobile.fullgame.index"),
			DEVELOPEMENT("DEVELOPEMENT");
			
		    private ID(String k)
		    {
		        key = k;    
		    }
		    public String key;
		}		
	}
	
	//Map holding the settings.
	private static Hashtable<String, String> dictionary = new Hashtable<String, String>();	
	
	/**
	 * Returns null for any key not loaded from iap_settings, including every key before
	 * LoadSettings has run.
	 */
	public static String getSetting(Setting.ID id)
	{
		if (!dictionary.containsKey(id.key))
		{
			return null;
		}
		
		return dictionary.get(id.key);
	}
	
	public static void LoadSettings(Activity act)
	{
		Resources res=act.getResources();
		XmlResourceParser settingsXML = res.getXml(R.xml.iap_settings);

		int xmlEventType;

		try 
		{
			while ((xmlEventType = settingsXML.next()) != XmlPullParser.END_DOCUMENT)
			{
				// Only START_TAG events matter; the outer filter lets some other event kinds
				// through, and the inner check skips them.
				if (xmlEventType != XmlPullParser.START_DOCUMENT && xmlEventType != XmlPullParser.END_TAG && xmlEventType != XmlPullParser.TEXT) {
					
					if (xmlEventType == XmlPullParser.START_TAG) 
					{
						String tagName = settingsXML.getName();
						
						// Entries need both key and value attributes; a repeated key keeps the
						// last value read.
						if (tagName.equalsIgnoreCase(SETTINGS_ENTRY_TAG)) 
						{
							String entryKey = null, entryValue = null;
							
							for (int i = 0; i < settingsXML.getAttributeCount(); i++) 
							{
								String attName 	= settingsXML.getAttributeName(i);
								String attValue = settingsXML.getAttributeValue(i);
	
								if (attName.equals(SETTINGS_KEY_ATT)) 
								{
									entryKey = attValue;
								} 
								else if (attName.equals(SETTINGS_VALUE_ATT)) 
								{
									entryValue = attValue;
								}
							}
							if (entryKey != null && entryValue != null) 
							{
								dictionary.put(entryKey, entryValue);
							}
						}
						else if (tagName.equalsIgnoreCase(BUILD_DEBUG_TAG))
						{
							for (int i = 0; i < settingsXML.getAttributeCount(); i++) 
							{
								String attName 	= settingsXML.getAttributeName(i);
								String attValue = settingsXML.getAttributeValue(i);
	
								// Only the first enabled attribute of the tag is used; anything
								// other than TRUE, in any case, sets debugging to false.
								if (attName.equals(BUILD_DEBUG_TAG_TYPE_ATT)) 
								{
									debugging = attValue.equalsIgnoreCase("TRUE");
									break;
								}
							}
						}
					}					
				}
			}
		}
		catch (XmlPullParserException e) 
		{

		} 
		catch (IOException e) 
		{

		}	
		finally
		{
			// Runs on every path; parse and I/O errors end reading without a log and keep the
			// entries already read.
			settingsXML.close();
		}
		
		// Null when the table has no package.name entry.
		PACKAGE_NAME = AppConfigGame.getSetting(Setting.ID.PACKAGE_NAME);
		
		String entry = AppConfigGame.getSetting(Setting.ID.DEVELOPEMENT);
		if(entry == null)
			Log.w(AppConfigGame.class.getSimpleName(), "Developement setting not found");
		else
			developementBuild = entry.equalsIgnoreCase("TRUE") ? true : false;
	}
	
	//Load  IAP Type setting
	static void LoadIAPType(Activity act)
	{
		Resources res=act.getResources();
		// iap_type is referenced through the generated R class, so the resource has to exist when
		// the app is built.
		XmlResourceParser xmlParser = res.getXml(R.xml.iap_type);
		int xmlEventType;
		
		try 
		{
			while ((xmlEventType = xmlParser.next()) != XmlPullParser.END_DOCUMENT)
			{
				if (xmlEventType != XmlPullParser.START_DOCUMENT && xmlEventType != XmlPullParser.END_TAG && xmlEventType != XmlPullParser.TEXT) {
					
					if (xmlEventType == XmlPullParser.START_TAG) 
					{
						String tagName = xmlParser.getName();
						if (tagName.equalsIgnoreCase(BUILD_IAP_TAG))
						{
							for (int i = 0; i < xmlParser.getAttributeCount(); i++) 
							{
								String attName 	= xmlParser.getAttributeName(i);
								String attValue = xmlParser.getAttributeValue(i);
	
								// Only the first type attribute of each iap tag is used, and a
								// later iap tag overrides an earlier one; valueOf accepts only
								// exact IAPType constant names.
								if (attName.equals(BUILD_IAP_TAG_TYPE_ATT)) 
								{
									iapType = IAPType.valueOf(attValue);
									break;
								}
							}
						}
					}					
				}
			}
		}
		catch (XmlPullParserException xppe) 
		{
			Log.e(AppConfigGame.class.getSimpleName(), "Error reading IAP type cause=" + xppe);
		} 
		catch (IOException ioe) 
		{
			Log.e(AppConfigGame.class.getSimpleName(), "Error reading IAP type cause=" + ioe);
		}
		finally
		{
			xmlParser.close();
		}
							
		// iapType keeps NONE when no iap tag is found, so a missing type disables the market as
		// well.
		if(iapType == IAPType.NONE)
		{
			DISABLE_MARKET = true;
		}
		
		if(debugging){Log.w(AppConfigGame.class.getSimpleName(), "AppConfig.iapType=" + iapType.name());}
	}
	
	/** Reads xml setup dictionary pairs. */
	public static void Setup(Activity act)
	{
		LoadIAPType(act);
		LoadSettings(act);
	}
}
