/*
 * Copies every asset under the wallpaper folder into the device's Wallpapers directory, then asks
 * the user whether to switch wallpaper now and sends a wallpaper-change intent on Yes. The work is
 * posted to a Handler on the context's main looper, so both the copy and the dialog run on that
 * thread after copyWallPaper returns. The context and its Handler sit in static fields and are
 * rebuilt when a different context is passed in.
 */
package com.cynoren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WallPaper {

	/**
	 * The last context passed in. The posted Runnable and the Yes button read it later, so a newer
	 * call with another context changes which one they use.
	 */
	static Context mainAct = null;
    private static  Handler	mainHand = null;
    
    WallPaper() {  }

    static void copyWallPaper ( final Context act)
    {
    	
    	 // A new context drops the old Handler so the one made next is bound to that context's
    	 // looper.
    	 if(act != mainAct) {
    		 mainAct = act;
    		 mainHand = null;
    	 }
    	 if(mainHand == null)
    	 {
    		 mainHand = new Handler(mainAct.getMainLooper());
    	 }
    	 
         mainHand.post( new Runnable() {public void run() {
         
		 try {
	             
	            // list returns names relative to wallpaper, which is why each name gets the folder
	            // prefix when opened.
	            String [] files = mainAct.getAssets().list("wallpaper");
	             
	        	 for (String file : files) {
	                try (InputStream is = mainAct.getAssets().open("wallpaper/".concat(file));
	                     FileOutputStream fos = new FileOutputStream(new File("/mnt/media/My Files/Wallpapers/".concat(file)))) {
	                byte[] fileInBuffer = new byte[1024];

	                int readLen = 0;
	                // Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the
	                // loop, and a zero-length read would end it too.
	                do {
	                    readLen = is.read(fileInBuffer, 0, 1024);
	                    if (readLen > 0) {
	                        fos.write(fileInBuffer, 0, readLen);
	                    }
	                } while (readLen > 0);
	                 
	                }
	            	}
	                    // Reached only after every file has been copied. An IOException on any
	                    // file skips the remaining files and the dialog.
	                    AlertDialog.Builder builder = new AlertDialog.Builder(mainAct);
	                    builder.setMessage("A new wallpaper has been added to your device.  Would you like to change your wallpaper now?");
	                    builder.setTitle("New Wallpaper!");
	                   
	             
	        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {                        
		             dialog.dismiss();
		             Intent i = new Intent();
		             i.setAction("com.bn.nook.CHANGE_WALLPAPER");
		             // Reads the static context when the button is clicked, not when the dialog
		             // was built.
		             WallPaper.mainAct.startActivity(i);
	                 }
	            	});
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	        

        
           } catch (IOException e) {
               e.printStackTrace();
           }
        }});
        
    }
}
