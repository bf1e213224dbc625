/*
 * Starts an app by finding the game's activity class named in this activity's own manifest
 * meta-data, setting up the licensing library, and then handing off. The static type picks a
 * licensing checker, and each checker is run through the DRMLicensing activity. NONE skips
 * licensing and starts the game activity directly. The nested Settings class builds a string table
 * from two XML resources: key/value entries from one, and drm type plus debug and test flags from
 * the other. onCreate reads the DRM signature from the static settings object, so that object must
 * be assigned before onCreate runs.
 */
package com.zenlelor.drm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.pelvelio.LicensingLibrary.BNLicense;
import com.pelvelio.LicensingLibrary.DRMLicensing;
import com.pelvelio.LicensingLibrary.MyLicenseChecker;
import com.pelvelio.LicensingLibrary.TMobileDRM;
import com.pelvelio.LicensingLibrary.VZWLicense;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DRMModule extends Activity {
	
	static Settings settings = null;
	/**
	 * Defaults to NOOK and chooses the branch in onCreate. It is public and static, so it can be
	 * changed before this activity starts.
	 */
	public static Type type = Type.NOOK;
	
	public static enum Type {	NONE,
								GOOGLE,
								NOOK,
								VCAST,
								TMOBILE};
	
	public static Settings settings()
	{
		return settings;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null result finishes this activity without launching anything.
		Class<?> mainClass = getGameActivityClass();
		
		if(mainClass == null) {
			finish();
		} 
		else
		{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    
		    // These setters run for every type, including NONE, which never starts DRMLicensing.
		    DRMLicensing.setSharedPrefsFile("PMPrefs");
		    DRMLicensing.setSig(settings().get(Settings.ID.DRM_SIGNATURE));
		    DRMLicensing.setMainClass(mainClass);

		    // onStop here only adds the debug log on top of the framework call, and finish marks
		    // this activity to close while the next one is started.
		    onStop();
		    finish();
		    if(type == Type.VCAST) 
		    {
		    	DRMLicensing.setDRM(new VZWLicense());
		    	Intent intent = new Intent(this, DRMLicensing.class);
		    	startActivity(intent);
		    } 
		    else if(type == Type.GOOGLE) 
		    {
		    	DRMLicensing.setDRM(new MyLicenseChecker());
		    	Intent intent = new Intent(this, DRMLicensing.class);
		    	startActivity(intent);
		    } else if (type == Type.TMOBILE)
		    {
		    	DRMLicensing.setDRM(new TMobileDRM());
		    	Intent intent = new Intent(this, DRMLicensing.class);
		    	startActivity(intent);
		    } 
		    else if(type == Type.NOOK) 
		    {
		    	// This checker is the only one that also receives the game class.
		    	DRMLicensing.setDRM(new BNLicense(mainClass));
		    	Intent intent = new Intent(this, DRMLicensing.class);
		    	startActivity(intent);
		    } 
		    else
		    {
		    	// Reached by NONE, which starts the game with no licensing step.
		    	Intent intent = new Intent(this, mainClass);
		    	startActivity(intent);
		    }
		}
	}
	
	public void onStart() {
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
		if(Settings.debugging)Log.w(getClass().getSimpleName(), ".onStop()");
	}
	
	@Override
	public void onPause() {
		super.onPause();	
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Reads the APP_ACTIVITY meta-data entry and loads that class. It returns null when the
	 * component is not found, the entry is absent, or the class cannot be loaded.
	 */
	private Class<?> getGameActivityClass()
	{
		Class<?> mainClass = null;
		
	    ActivityInfo ai;
		try {
			ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
		    String className = ai.metaData.getString("APP_ACTIVITY");
		    if(className != null) {
		        mainClass = Class.forName(className);
		    }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return mainClass;
	}

	/**
	 * The constructor runs Load before LoadBuildSettings. A drm type from the build XML therefore
	 * overwrites any drm.type entry in the settings XML.
	 */
	public static class Settings{	
	
		private static final String ENTRY_TAG = "entry";
		private static final String BUILD_BN_DRM_TEST = "bndrmtest";	
		private static final String BUILD_BN_DRM_TEST_ATT_ENABLED = "enabled"; 
		private static final String BUILD_DRM_TAG = "drm";	
		private static final String BUILD_DRM_TAG_TYPE_ATT = "type";
		private static final String BUILD_DEBUG_TAG = "debug";	
		private static final String BUILD_DEBUG_TAG_TYPE_ATT = "enabled"; 
		private static final String KEY_ATT = "key";
		private static final String VALUE_ATT = "value";
		
		/**
		 * A Hashtable rejects null keys and values, so Load stores only entries that have both
		 * attributes.
		 */
		private Hashtable<String, String> dictionary = new Hashtable<String, String>();
		private Activity activity = null;
		
		/**
		 * Static, so the most recent LoadBuildSettings sets it for all instances. It is false
		 * until then.
		 */
		public static boolean debugging = false;	//flags debug mode
		public boolean bndrmtest = false;
		
		Settings(Activity act)
		{
			activity = act;
			//XML file fills dictionary variable
			Load(R.xml.settings_drm);
			LoadBuildSettings(com.zenlelor.drm.R.xml.build);
		}
		
		public String toString() { return dictionary.toString(); }
		
		public String get(ID key)
		{
			// Returns null for a key that no XML entry supplied.
			return !dictionary.containsKey(key.key) ? null : dictionary.get(key.key);
		}
		
		/**
		 * Tag names are matched ignoring case, while attribute names must match exactly. A later
		 * entry with the same key replaces an earlier one. Parse and IO errors end the read
		 * silently, and the entries read before the error are kept.
		 */
		private void Load(int id)
		{
			String Key = null, Value = null;
			
			Resources res = activity.getResources();
			XmlResourceParser xmlRes = res.getXml(id);
			
			try {
				while(xmlRes.next() != XmlPullParser.END_DOCUMENT)
				{
					switch(xmlRes.getEventType())
					{
					case XmlPullParser.START_DOCUMENT:
						break;
					
					case XmlPullParser.TEXT:
						break;
						
					case XmlPullParser.START_TAG:
					{
						String temp = xmlRes.getName();
						
						if(temp.equalsIgnoreCase(ENTRY_TAG))
						{
							// Cleared for each entry so a key or value from the previous entry
							// cannot carry over.
							Key = null;
							Value = null;
							
							for(int i=0; i<xmlRes.getAttributeCount(); i++)
							{
								String attrname = xmlRes.getAttributeName(i);
								String attrvalue = xmlRes.getAttributeValue(i);
								if(attrname.equals(KEY_ATT)) {
									Key = attrvalue;
								} else
								if(attrname.equals(VALUE_ATT)) {
									Value = attrvalue;
								}
							}	
							if(Key != null && Value != null) 
							{
								dictionary.put(Key, Value);
							}							
						}
						break;
					}
					case XmlPullParser.END_TAG:
						break;
						
					case XmlPullParser.END_DOCUMENT:
						break;
					}
				}
				
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
		}
		
		/**
		 * Only three tags are recognised, and each uses just its first matching attribute because
		 * of the break. A flag becomes true only for a value equal to true in any case; any other
		 * value sets it false.
		 */
		private void LoadBuildSettings(int xmlId)
		{
			Resources res = activity.getResources();
			XmlResourceParser xmlRes = res.getXml(xmlId);
			
			try {
				
				while(xmlRes.next()!= XmlPullParser.END_DOCUMENT)
				{
					String NodeValue = "";
					
					switch(xmlRes.getEventType())
					{
					case XmlPullParser.START_DOCUMENT:
						break;
					
					case XmlPullParser.TEXT:
						break;
						
					case XmlPullParser.START_TAG:
					{
						NodeValue = xmlRes.getName();//value of the tag
						
						if(NodeValue.equalsIgnoreCase(BUILD_DRM_TAG))
						{	
							for(int i=0; i <xmlRes.getAttributeCount(); i++ )
							{
								String attrname = xmlRes.getAttributeName(i);
								String attrvalue = xmlRes.getAttributeValue(i);
								if (attrname.equals(BUILD_DRM_TAG_TYPE_ATT)) {
									
									// Stored under the same key as ID.DRM_TYPE, so
									// get(ID.DRM_TYPE) returns this value.
									dictionary.put(ID.DRM_TYPE.key, attrvalue);
									
									break;
								}
							}
						} else if(NodeValue.equalsIgnoreCase(BUILD_BN_DRM_TEST))
						{
							for(int i=0; i <xmlRes.getAttributeCount(); i++ )
							{
								String attrname = xmlRes.getAttributeName(i);
								String attrvalue = xmlRes.getAttributeValue(i);
								if (attrname.equals(BUILD_BN_DRM_TEST_ATT_ENABLED)) {
									
									bndrmtest = attrvalue.equalsIgnoreCase("TRUE");
									
									break;
								}
							}
						} else if(NodeValue.equalsIgnoreCase(BUILD_DEBUG_TAG))
						{
							for(int i=0; i <xmlRes.getAttributeCount(); i++ )
							{
								String attrname = xmlRes.getAttributeName(i);
								String attrvalue = xmlRes.getAttributeValue(i);
								if (attrname.equals(BUILD_DEBUG_TAG_TYPE_ATT)) {
									
									debugging = attrvalue.equalsIgnoreCase("TRUE");
									
									break;
								}
							}
						}

						break;
					}

					case XmlPullParser.END_TAG:
						break;
						
					case XmlPullParser.END_DOCUMENT:
						break;
					}
				}
				
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
		}
		
		/**
		 * Each constant holds the dictionary key that get looks up.
		 */
		public enum ID 
		{ 
			DRM_TYPE("drm.type"),
			NOOK_EAN("bn.nook.ean"),
			NOOK_EAN_TEST("bn.nook.ean.test"),
			GOOGLE_BUY_URL("google.buy.url"),
			DRM_SIGNATURE("drm.signature"),
			GOOGLE_PUBLIC_KEY("google.public.key");
			
			public String key = null;
			ID(String k) { key = k; }
		}
	}
 
}
