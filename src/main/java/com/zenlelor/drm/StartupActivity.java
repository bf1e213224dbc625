/*
 * Acts as a launch gate for the app. On creation it checks whether the app's task holds only this
 * activity, and if so it loads DRMModule settings and sets DRMModule.type from the DRM_TYPE
 * setting. It then starts DRMModule, or, when the type is NONE, the activity class named by this
 * activity's APP_ACTIVITY manifest meta-data. It finishes itself at the end of onCreate whichever
 * path is taken.
 */
package com.zenlelor.drm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class StartupActivity extends Activity 
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i("StartupActivity", "oncreate()");
		
		// When the task already holds other activities of this app, nothing is started and the
		// activity only finishes, which leaves the user on the existing stack.
		if(this.needStartApp())
		{
			DRMModule.settings = new DRMModule.Settings(this);
			
			if(DRMModule.Settings.debugging)
			{
				Log.i(getClass().getSimpleName(), "settings=" + DRMModule.settings);
			}
			
			try
			{	
				if(DRMModule.Settings.debugging)
				{
					Log.w(getClass().getSimpleName(), "Setting DRMModule.type=" + DRMModule.settings().get(DRMModule.Settings.ID.DRM_TYPE));				
				}
				
				// valueOf throws for a null or unknown name; the catch below turns either failure
				// into NONE.
				DRMModule.type = DRMModule.Type.valueOf(DRMModule.settings.get(DRMModule.Settings.ID.DRM_TYPE));
			}
			catch (Exception e) 
			{
				if(DRMModule.Settings.debugging)
				{
					Log.w(getClass().getSimpleName(), "type of the drm not correctly set in res/xml/settings.xml -> assume (DRMModule.type == DRMModule.type.NONE)");
				}
				DRMModule.type = DRMModule.Type.NONE;
			}
			
			/* If there is no DRM system, let's launch directly the app */
			if(DRMModule.type == DRMModule.Type.NONE)
			{
				// Launch activity if possible
				Class<?> gameActivity = getGameActivity();
				// Null when the meta-data is absent or names no loadable class, in which case no
				// activity is started.
				if (gameActivity != null)
				{
					Intent intent = new Intent(this, gameActivity);
					startActivity(intent);
				}
			}
			else
			{
				Intent intent = new Intent(this, DRMModule.class);
				startActivity(intent);
			}
		}
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);	
	}
	
	private boolean needStartApp()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Asks for up to 1024 running tasks and stops at the first one whose base activity belongs
		// to this package.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1024);
		
		// Start only if our task holds no other activity (or is not found at all).
		if (!tasksInfo.isEmpty()) 
		{
			String ourAppPackageName = getPackageName();
			int tasksInfoCount = tasksInfo.size();
			
			for(int i = 0; i < tasksInfoCount; i++) 
			{
				ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get (i);

		        if (ourAppPackageName.equals (taskInfo.baseActivity.getPackageName ())) 
		        {
		        	// A count of one means the task holds only this launcher, so a fresh start is
		        	// needed; more means the app is already running beneath it.
		        	return taskInfo.numActivities == 1;
		        }
			}
		}

		// An empty list, or no task from this package, counts as a fresh start.
		return true;
	}	
	
	/**
	 * Reads the APP_ACTIVITY string from this activity's own manifest meta-data and loads that
	 * class by name; either lookup failure is printed and yields null.
	 */
	private Class<?> getGameActivity() {
	    Class<?> clazz = null;
	    try {
	        ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
	        String className = ai.metaData != null ? ai.metaData.getString("APP_ACTIVITY") : null;
	        if (className != null) {
	            clazz = Class.forName(className);
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	    return clazz;
	}	
}
