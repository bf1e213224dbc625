/*
 * Holds the process-wide in-app purchase configuration in static fields. Setup reads the
 * iap_settings XML resource into one table and the file saved on an earlier run into another. It
 * then compares their iap.type values to choose which table getSetting answers from, saves the
 * resource table when the store matches or nothing was saved, and copies several entries into
 * static flags. getSetting returns null until Setup or SetupSettings has run, and CleanUp empties
 * both tables and clears the setup state so Setup can run again.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig 
{
	private static final String TAG = "AppConfig";
	
	static final String IAP_SETTINGS_FILE_EXTENSTION = "xml";	
	static final String IAP_PRODUCTS_FILE_EXTENSTION = "xml";
	static final String IAP_RES_SETTINGS_FILE_NAME = "iap_settings";
	static final String IAP_RES_PRODUCTS_FILE_NAME = "iap_products";
	static final String IAP_SAVED_SETTINGS_FILE = "iap_settings";
	
	/**
	 * Set true by Setup when the resources name no store type, or from the disable.market setting.
	 */
	public static boolean s_bDisableMarket = false;
	
	public static boolean s_bDevelopementBuild = false; 
	
	//Types of IAP we have.
	public enum IAPType
	{
		UNDEFINED,GOOGLE,AMAZON,SAMSUNG,GAMESTICK,NOKIA_X
	}
	
	/**
	 * Stays UNDEFINED until Setup or SetupSettings reads iap.type.
	 */
	public static IAPType s_iapType = IAPType.UNDEFINED; 

	//Names of the tags & properties in the iap_settings XML file.
	private static final String SETTINGS_ENTRY_TAG 		= "entry";
	private static final String SETTINGS_KEY_ATT 			= "key";
	private static final String SETTINGS_VALUE_ATT 		= "value";
	
	//Local configuration flags.
	private static boolean s_bDebugging = false;
	private static boolean s_bUseSystemMsg = true;
	private static boolean s_bUseNative = false;
	private static boolean s_bUseDeprecatedGoogle_v2 = false;
	
	public static boolean isDebugEnabled()
	{
		return s_bDebugging;
	}
	
	public static void setDebugEnabled(boolean enabled)
	{
		s_bDebugging = enabled;
	}
	
	public static boolean isNativeEnabled()
	{
		return s_bUseNative;
	}
	
	public static void setNativeEnabled(boolean enabled)
	{
		s_bUseNative = enabled;
	}
	public static void setUseDeprecatedGoogle_v2(boolean enabled)
	{
	    s_bUseDeprecatedGoogle_v2 = enabled;
	}
	
	public static boolean isUseDeprecatedGoogle_v2Enabled()
	{	
        return s_bUseDeprecatedGoogle_v2;
	}
	
	static void setDevelopementMode(boolean enabled)
	{
		s_bDevelopementBuild = enabled;
	}
	
	public static boolean shouldUseSystemMessage()
	{
		// Amazon builds never use system messages, whatever use.system.alert says.
		return ((s_iapType != IAPType.AMAZON) && s_bUseSystemMsg);
	}
	
	/**
	 * True only after Setup found a saved iap.type that differs from the resource one; CleanUp
	 * clears it.
	 */
	public static boolean updateFromWrongStoreDetedted()
	{
		return s_bUpdateFromWrongStoreDetected;
	}
	
	//Map holding the settings read from resources.
	private static Hashtable<String, String> s_SettingsDictionary = new Hashtable<String, String>();
	
	//Map holding the settings that were saved previously.
	private static Hashtable<String, String> s_PreviouslySavedSettingsDictionary = new Hashtable<String, String>();
	
	/**
	 * Selects the table getSetting reads: true for the resource settings, false for the previously
	 * saved ones after a store change.
	 */
	private static boolean s_bUseRes = true;
	private static boolean s_bUpdateFromWrongStoreDetected = false;
	/**
	 * Makes a second Setup call return early and makes getSetting return null before setup;
	 * CleanUp resets it.
	 */
	private static boolean s_bSetupCalled = false;
	
	private static String getSetting(Hashtable<String, String> dictionary, Setting.ID id)
	{
		if(dictionary != null && dictionary.containsKey(id.key))
		{
			return dictionary.get(id.key);
		}
		return null;
	}
	
	/**
	 * Returns null before setup or when the chosen table lacks the key; after a store change it
	 * answers from the saved table, so the earlier store's values win.
	 */
	public static String getSetting(Setting.ID id)
	{
		if(!s_bSetupCalled)
		{
			Log.w(TAG, "Setup not called");			
			return null;
		}
		
		return s_bUseRes ? getSetting(s_SettingsDictionary, id) : getSetting(s_PreviouslySavedSettingsDictionary, id);
	}
	
	public static void ReadSettings(Activity act)
	{
		// IAPManager.getIdentifier returns 0 when the resource is missing; the table then stays
		// empty and Setup sees no store type.
		int resID = IAPManager.getIdentifier(IAP_RES_SETTINGS_FILE_NAME, IAP_SETTINGS_FILE_EXTENSTION);
		
		if(resID == 0)
		{
			Log.e(TAG, "iap_settings.xml not found");
			return;
		}
		
		Resources res = act.getResources();
		XmlResourceParser settingsXML = res.getXml(resID);

		int xmlEventType;

		try 
		{
			// Walks every parse event until the document ends, acting only on start tags.
			while ((xmlEventType = settingsXML.next()) != XmlPullParser.END_DOCUMENT)
			{
				if (xmlEventType == XmlPullParser.START_TAG) 
				{
					String tagName = settingsXML.getName();
					
					// Only entry tags carrying both key and value attributes are stored; a
					// repeated key overwrites the earlier value, and other tags are ignored.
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
							s_SettingsDictionary.put(entryKey, entryValue);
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
			// Runs on every path; a parse or I/O error ends reading without a log and keeps the
			// entries already read.
			settingsXML.close();
		}
	}
	
	/**
	 * Writes each resource setting as two writeUTF strings, key then value, in the table's
	 * iteration order, replacing the private file that ReadPreviouslySavedSettings reads back pair
	 * by pair. Returns false on an I/O error.
	 */
	public static boolean saveSettings(Activity act)
	{
		try (DataOutputStream dos = new DataOutputStream(act.openFileOutput(IAP_SAVED_SETTINGS_FILE + "." + IAP_SETTINGS_FILE_EXTENSTION, android.content.Context.MODE_PRIVATE)))
		{
			
			for(String k: s_SettingsDictionary.keySet())
			{
				String v = s_SettingsDictionary.get(k);
				dos.writeUTF(k);
				dos.writeUTF(v);
			}			
			
			return true;
		} 
		catch (IOException e) 
		{
			if(isDebugEnabled())
			{
				Log.w(TAG, "Exception when saving settings");
				e.printStackTrace();
			}
		}	
		return false;
	}
	
	/**
	 * Fills the saved table from that file; on a first launch the file is missing, the table stays
	 * empty and Setup treats the saved store as UNDEFINED.
	 */
	public static void ReadPreviouslySavedSettings(Activity act)
	{
		try (DataInputStream dis = new DataInputStream(act.openFileInput(IAP_SAVED_SETTINGS_FILE + "." + IAP_SETTINGS_FILE_EXTENSTION)))
		{
			
			if(isDebugEnabled())
			{
				Log.d(TAG, "Reading preaviously saved settings");				
			}
			
			while(true)
			{
				// readUTF never returns null; the loop ends only when EOFException, an
				// IOException, is thrown at the end of the file. The stream is closed either way.
				String key = dis.readUTF();
				String value = dis.readUTF();
				
				boolean pairExists = key != null && value != null;
				
				if(pairExists)
				{
					s_PreviouslySavedSettingsDictionary.put(key, value);
					if(isDebugEnabled())
					{
						Log.d(TAG, "key: " + key + " value: " + value);
					}
				}
				else
				{
					break;
				}
			};
			
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/** Reads xml setup dictionary pairs. */
	public static void Setup(Activity act)
	{
		if(s_bSetupCalled)
		{
			if(isDebugEnabled())
			{
				Log.e(TAG, "Setup already called");				
			}
			return;
		}
		s_bSetupCalled = true;
		
		ReadSettings(act);
		ReadPreviouslySavedSettings(act);		
		// valueOf throws IllegalArgumentException if either stored string is not an exact IAPType
		// constant name.
		String iapTypeRes = getSetting(s_SettingsDictionary, Setting.ID.IAP_TYPE);
		String iapTypeSave = getSetting(s_PreviouslySavedSettingsDictionary, Setting.ID.IAP_TYPE);
		IAPType iapTypeInRes = iapTypeRes == null ? IAPType.UNDEFINED : IAPType.valueOf(iapTypeRes);
		IAPType iapTypeInLocal = iapTypeSave == null ? IAPType.UNDEFINED : IAPType.valueOf(iapTypeSave);	
		
		// With no store in the resources, the market is disabled and the other flags keep their
		// defaults, while getSetting still answers from the resource table.
		if(iapTypeInRes == IAPType.UNDEFINED)
		{
			Log.e(TAG, "IAP Setting not found.Use disable market setting.If your setting is set to NONE,please update the file and specify the store");
			
            // Disable the manager related code when the store setting is missing.
			Log.e(TAG, "IApManager - Market disabled");
			s_bDisableMarket = true;
			return;
		}
		
		boolean saveIAPtype = false;
		
		// For example, resource GOOGLE with saved GOOGLE keeps the resource table and rewrites the
		// file; resource AMAZON with saved GOOGLE switches getSetting to the saved table, flags
		// the change and leaves the file as it was, so s_iapType below becomes GOOGLE.
		if( iapTypeInLocal != IAPType.UNDEFINED)
		{
			if(iapTypeInLocal == iapTypeInRes)
			{
				// Game is on the same store than last time we launched it.
				s_bUseRes = true;
				saveIAPtype = true;
			}
			else
			{
				// We have a different store than last time, detect a change of attribution.
				s_bUseRes = false;
				s_bUpdateFromWrongStoreDetected = true;
				saveIAPtype = false;
			}
		}
		else
		{
			// No previous settings, game starting for the first time.
			s_bUseRes = true;
			saveIAPtype = true;
		}
		
		if(saveIAPtype)
		{
			saveSettings(act);
		}
		
		// From here on getSetting reads whichever table was chosen above.
		String entry = getSetting(Setting.ID.IAP_TYPE);
		if(entry == null)
			Log.w(AppConfig.class.getSimpleName(), "iap.type setting not found");
		else
			s_iapType = IAPType.valueOf(entry);
		
		// A missing entry only logs a warning and leaves the flag at its current value.
		entry = getSetting(Setting.ID.DISABLE_MARKET);
		if(entry == null)
			Log.w(AppConfig.class.getSimpleName(), "disable.market setting not found");
		else
			s_bDisableMarket = entry.equalsIgnoreCase("TRUE");
		
		entry = getSetting(Setting.ID.USE_SYSTEM_MSG);
		if(entry == null)
			Log.w(AppConfig.class.getSimpleName(), "use.system.alert setting not found");
		else
			s_bUseSystemMsg = entry.equalsIgnoreCase("TRUE");
		
		entry = getSetting(Setting.ID.ENABLE_DEBUG);
		if(entry == null)
			Log.w(AppConfig.class.getSimpleName(), "debug setting not found");
		else
			s_bDebugging = entry.equalsIgnoreCase("TRUE");
		
		entry = getSetting(Setting.ID.DEPRECATED_GOOGLE_V2);
		if(entry == null)
		    Log.w(AppConfig.class.getSimpleName(), "debug setting not found");
		else
		    s_bUseDeprecatedGoogle_v2 = entry.equalsIgnoreCase("TRUE");
	}
	
	/**
	 * Fills the resource table from parallel arrays in place of the XML and marks setup as done
	 * without reading or saving any file. Keys and values are paired by index, so values needs at
	 * least as many elements as keys. The iap.type, use.system.alert, debug and
	 * use.deprecated.google_v2 entries are used directly below, so each must be among the keys.
	 */
	public static void SetupSettings(String[] keys, String[] values)
	{
		for(int i = 0; i < keys.length; i++)
		{
			s_SettingsDictionary.put(keys[i], values[i]);
		}
		
		s_bSetupCalled = true;
		s_bUseRes = true;
		s_iapType = IAPType.valueOf(getSetting(Setting.ID.IAP_TYPE));
		s_bUseSystemMsg = getSetting(AppConfig.Setting.ID.USE_SYSTEM_MSG).equalsIgnoreCase("TRUE");
		s_bDebugging = getSetting(AppConfig.Setting.ID.ENABLE_DEBUG).equalsIgnoreCase("TRUE");
		s_bUseDeprecatedGoogle_v2 = getSetting(Setting.ID.DEPRECATED_GOOGLE_V2).equalsIgnoreCase("TRUE");
	}
	
	/** Clear dictionaries. */
	public static void CleanUp()
	{
		// s_iapType and the flags copied from settings are not reset and keep their values until
		// the next setup.
		s_SettingsDictionary.clear();
		s_PreviouslySavedSettingsDictionary.clear();
		s_bUseRes = true;
		s_bUpdateFromWrongStoreDetected = false;
		s_bSetupCalled = false;
	}	
	
	public static class Setting
	{	
		/**
		 * Each constant carries the key string used both in the settings XML and in the saved
		 * file.
		 */
		public enum ID
		{
			IAP_TYPE("iap.type"),
			DISABLE_MARKET("disable.market"),
			USE_SYSTEM_MSG("use.system.alert"),
			GOOGLE_PUBLIC_KEY("google.public.key"),
			SAMSUNG_GROUPID("samsung.item.groupId"),
			ENABLE_DEBUG("debug"),
			NOKIA_X_FINGERPRINT("nokiax.sha1.fingerprint"),
			DEPRECATED_GOOGLE_V2("use.deprecated.google_v2");
			
		    private ID(String k)
		    {
		        key = k;    
		    }
		    public String key;
		}		
	}	
}
