/*
 * Keeps which kind of reward the app wants for an in-store promotion and hands it out on request
 * through InStorePromotionReceiver, then tells the user with a one-button dialog.
 * setUnlockableType needs a value other than NONE before giveUnlockable can succeed, because the
 * receiver turns NONE down. showMessage builds its dialog inside runOnUiThread, so it can be
 * called from any thread.
 */
package com.cynoren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellafen.rocketfox.R;

public class InStorePromotion
{
 
	private static Activity activity = null;
	/**
	 * Starts as NONE, so giveUnlockable hands out nothing and returns false until
	 * setUnlockableType picks a real type.
	 */
	private static ItemType unlockable_type = ItemType.NONE; 
	
	public static enum ItemType 
	{ 
		NONE,WALLPAPER,GAME_ITEM 
	};
	
	public static final void setUnlockableType(ItemType item_type)
	{
		unlockable_type = item_type;
	}
	
	public static final ItemType getUnlockableItem(){
        return unlockable_type;
	}
		 
    public static boolean giveUnlockable(Activity activity)
    {
        // True only when a promotion is pending, has not been given yet and the type was handled.
        // The receiver then stores it as given, so a second call returns false and shows no
        // dialog.
        boolean offeredNow = InStorePromotionReceiver.givePromotionOnceIfAvailable(activity,unlockable_type); 
        if( offeredNow )     
        {
            String title = activity.getString(R.string.BN_INSTORE_REWARD_TITLE);
            String message = activity.getString(R.string.BN_INSTORE_REWARD_MESSAGE);
            String button = activity.getString(R.string.BUTTON_OK);                     
            showMessage(activity,title,message,button);
        }
        return offeredNow;
    }


    /**
     * The builder, create and show all run inside the Runnable because dialogs have to be made on
     * the UI thread. The single button only dismisses.
     */
    public static void  showMessage(final Activity activity, final String title, final String message, final String button) {
         activity.runOnUiThread(new Runnable() {
             public void run() {
             AlertDialog.Builder builder = new AlertDialog.Builder(activity);
             builder.setTitle(title);
             builder.setMessage(message);

             builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                 }
             });               
              AlertDialog alert = builder.create();

             alert.show();
             }       
         });
         }
		 
}
