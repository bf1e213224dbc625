/*
 * Listens for broadcasts that start an in-store session and keeps two flags in a private
 * SharedPreferences file: whether a promotion is pending and whether it has already been given.
 * When RocketFoxActivity.bninstoretest is set, a connectivity broadcast with Wi-Fi connected sets
 * the pending flag in place of the session broadcast. givePromotionOnceIfAvailable reloads the
 * flags, grants the item and marks it given, so each pending promotion pays out once. The static
 * fields cache the stored values and are refreshed with ReadStoreRMS before they are decided on or
 * written.
 */
package com.cynoren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.vellafen.rocketfox.RocketFoxActivity;

public class InStorePromotionReceiver extends BroadcastReceiver {

	private static String inStoreRMSFileName = "bn.instorefile";
	/**
	 * Set by a session-start broadcast. It is cleared only when reading or writing the preferences
	 * throws, so a promotion stays pending until it is given.
	 */
	private static boolean m_bOfferPromotion = false;
	/**
	 * Once true and stored, checkPromotion returns false for good, and this is what limits the
	 * reward to one.
	 */
	private static boolean m_bHasOfferedPromotion = false;
    private static final String ACTION_BN_INSTORE_SESSION_STATE_CHANGE = "com.nook.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE";
    private static final String EXTRA_BN_INSTORE_SESSION_STATE = "EXTRA_BN_INSTORE_SESSION_STATE";
    private static final int SESSION_START = 1;
    private static final int SESSION_STOP = 0;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();	
	    // Test mode reacts to Wi-Fi connectivity changes and ignores the session broadcast, and
	    // normal mode does the reverse.
	    if(RocketFoxActivity.bninstoretest)
	    {
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	    		ConnectivityManager connManager = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mWifi.isConnected()) { // signal event happened
	                 // The read comes first so that the stored offered flag is carried through the
	                 // write below. Writing without it would store whatever the static fields
	                 // held.
	                 ReadStoreRMS(context);
	                 m_bOfferPromotion = true;
	                 WriteStoreRMS(context);
	                 Log.w(this.getClass().getName(), "InStorePromotionReceiver->received.BN.propmotion.event");
	             }
			}
	    }else
	    {
	        if (action.equals(InStorePromotionReceiver.ACTION_BN_INSTORE_SESSION_STATE_CHANGE)) {
	            // A missing extra defaults to 0, the same as SESSION_STOP, so only an explicit
	            // start counts.
	            if ( intent.getIntExtra(InStorePromotionReceiver.EXTRA_BN_INSTORE_SESSION_STATE, 0) == SESSION_START ) { // signal event happened	                      
	                ReadStoreRMS(context);
	                m_bOfferPromotion = true;
	                WriteStoreRMS(context);
	                Log.w(this.getClass().getName(), "InStorePromotionReceiver->received.BN.propmotion.event");
	            }
	        }
	    }
	}

	/**
	 * Absent keys read as false, so a fresh install has nothing pending. If the read throws, both
	 * flags reset to false and are written back.
	 */
	static void ReadStoreRMS(Context context){
		try {
			SharedPreferences sharedP = context.getSharedPreferences(inStoreRMSFileName,Context.MODE_PRIVATE);
			m_bHasOfferedPromotion = sharedP.getBoolean("offeredProm", false);
		    m_bOfferPromotion = sharedP.getBoolean("offerProm", false);
		}
		catch(Exception e)
		{
			m_bHasOfferedPromotion = false;
			m_bOfferPromotion = false;
			WriteStoreRMS(context);
        }
	}
	/**
	 * commit writes synchronously. If it throws, the in-memory flags reset to false but nothing is
	 * stored.
	 */
	static void WriteStoreRMS(Context context){
		try {
			SharedPreferences sharedP = context.getSharedPreferences(inStoreRMSFileName,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedP.edit();
			
			editor.putBoolean("offeredProm", m_bHasOfferedPromotion);
			editor.putBoolean("offerProm", m_bOfferPromotion);

			editor.commit();   
		}
		catch(Exception e)
		{
			m_bHasOfferedPromotion = false;
			m_bOfferPromotion = false;
        }
	}
	
	static void MarkPromotionOffered(Context context) {
        // Records the expectation that a promotion was pending. It is only checked when assertions
        // are enabled.
        assert(m_bOfferPromotion);
        m_bHasOfferedPromotion = true;
        WriteStoreRMS(context);
    }
	
	static boolean checkPromotion(Context context)
    {
       // Reloads from storage so the answer reflects the last write and not stale static values.
       ReadStoreRMS(context);
       return m_bOfferPromotion && !m_bHasOfferedPromotion;
    }
	@SuppressWarnings("incomplete-switch")
    static boolean givePromotionOnceIfAvailable(Context context, InStorePromotion.ItemType item)
    {
       boolean ok = false;                 
       // NONE is refused before checkPromotion runs, so an unset type never touches storage.
       if( (item != InStorePromotion.ItemType.NONE) && (checkPromotion(context)) )        
       {
           Log.w(InStorePromotionReceiver.class.getName(),"InStorePromotionReceiver->givePromotionOnceIfAvailable->get.promotion");
           switch( item )
           {
           case WALLPAPER:
               // copyWallPaper only posts the copy to a Handler, so ok here means it was
               // scheduled, not that the files were copied.
               WallPaper.copyWallPaper(context);
               ok = true;
               break;
           case GAME_ITEM:
               // No work here beyond reporting success.
               ok = true;
           break;
           // Only NONE could reach this, and the check above already excludes it.
           default:
               ok =  false;
            break;
           }
       }
       
       if(ok)
       {
           // Marked given only on success, so a case that was not handled leaves the promotion
           // pending.
           MarkPromotionOffered(context);
       }
      
       return ok;
    }
}
