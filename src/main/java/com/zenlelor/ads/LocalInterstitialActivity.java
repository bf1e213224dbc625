/*
 * Full-screen activity that shows one locally bundled image ad, scaled to fit the screen, and
 * closes when the image is tapped. Images in the asset folder named by NMALib are decoded once
 * into a static list shared by every instance. A static pool of not-yet-shown indexes lets nextAd
 * cycle through all images before any repeats. startInterstitial and onDestroy toggle
 * s_showingInterstitial so only one launch goes out at a time, while onCreate and onDestroy report
 * display and dismissal to NMALib with a null placement.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class LocalInterstitialActivity extends Activity implements View.OnClickListener {

	private static final String DEBUG_TAG = "InterstitialActivity";
	
	private static ArrayList<BitmapDrawable> s_localInterstitialBitmapDrawables = new ArrayList<BitmapDrawable>();
	private ImageView m_interstitialImage;
	private RelativeLayout m_mainView;
	/**
	 * Indexes not yet shown in the current round; created on the first onCreate that finds an
	 * asset folder.
	 */
	private static ArrayList<Integer> s_availableAds = null;
	/**
	 * Parity picks the selection mode in nextAd; in Java -1 % 2 is -1, so the very first pick
	 * takes the first remaining index rather than a random one.
	 */
	private static int step = -1;
	private Random randomGenerator = new Random();
	/**
	 * Screen size in pixels, measured once; width holds the shorter side and height the longer, so
	 * a 1920x1080 landscape screen gives width 1080 and height 1920.
	 */
	private static float deviceWidth = -1;
	private static float deviceHeight = -1;
	public static boolean s_showingInterstitial = false;

	public LocalInterstitialActivity() {
		super();
		randomGenerator.setSeed(new Date().getTime());
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (deviceWidth < 0 || deviceHeight < 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			deviceHeight = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels ;
			deviceWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		}
		
		// Without a configured folder the activity finishes at once, and onDestroy still reports a
		// dismissal.
		if (NMALib.getLocalInterstitalsFolder() != null) {
			this.loadLocalAds();
			if (s_availableAds == null) {
				s_availableAds = new ArrayList<Integer>();
				for (int i = 0; i < s_localInterstitialBitmapDrawables.size(); i++)
					s_availableAds.add(i);
			}
			m_mainView = new RelativeLayout(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_interstitialImage = new ImageView(this);
			m_interstitialImage.setLayoutParams(lp);
			m_interstitialImage.setOnClickListener(this);
			setCurrentImage(nextAd());
			m_mainView.addView(m_interstitialImage);
			setContentView(m_mainView);
			NMALib.onAdDisplay(null);
		} else {
			finish();
		}
	}
	
	private void setCurrentImage(final int index) {
		// A -1 from nextAd (no images) closes the activity; an index past the end of the list does
		// nothing.
		if (index < 0 || s_localInterstitialBitmapDrawables == null || s_localInterstitialBitmapDrawables.isEmpty()) {
			Log.e(DEBUG_TAG, "No Ads");
			finish();
		} else if (index < s_localInterstitialBitmapDrawables.size()) {
			m_mainView.post(new Runnable() {
				
				@Override
				public void run() {
					m_interstitialImage.setVisibility(View.INVISIBLE);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						m_interstitialImage.setBackgroundDrawable(s_localInterstitialBitmapDrawables.get(index));					
					} else {
						m_interstitialImage.setBackground(s_localInterstitialBitmapDrawables.get(index));
					}
					BitmapDrawable dr = s_localInterstitialBitmapDrawables.get(index); 
					// Uses the smaller ratio so the whole image fits: a 540x1200 image on a
					// 1080x1920 screen gives ratios 2.0 and 1.6, scale 1.6, and a size of
					// 864x1920.
					float scale = Math.min(deviceWidth/dr.getBitmap().getWidth(), deviceHeight/dr.getBitmap().getHeight());
					m_interstitialImage.getLayoutParams().width = (int)(dr.getBitmap().getWidth() * scale);
					m_interstitialImage.getLayoutParams().height = (int)(dr.getBitmap().getHeight() * scale);
					m_interstitialImage.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void loadLocalAds() {
		// Decoding happens once while the static list holds images; if nothing was decoded, the
		// folder is listed again on the next creation.
		if (s_localInterstitialBitmapDrawables.isEmpty()) {
			String[] localInterstitialImageFiles = null;
			try {
				localInterstitialImageFiles = getAssets().list(NMALib.getLocalInterstitalsFolder());
			} catch (IOException e) {
				NMALib.Log.e(DEBUG_TAG,"localInterstitialsFolder not found");
			}
			for (int i=0; localInterstitialImageFiles != null && i<localInterstitialImageFiles.length; i++) {
				String currentFileName = localInterstitialImageFiles[i];
				// Only .jpg and .png files, in any letter case, are decoded.
				if (!currentFileName.toLowerCase().endsWith(".jpg") && !currentFileName.toLowerCase().endsWith(".png")) {
					continue;
				}
				currentFileName = NMALib.getLocalInterstitalsFolder() + "/" + currentFileName;
				InputStream inputStream = null;
				try {
					NMALib.Log.d(DEBUG_TAG,"Loading " + currentFileName);
					inputStream = this.getAssets().open(currentFileName);	
				} catch (IOException e) {
					NMALib.Log.d(DEBUG_TAG,currentFileName + "not found");
				}
				if (inputStream != null) {
					// Files that fail to open are skipped; the stream is closed after decoding and
					// close errors are ignored.
					s_localInterstitialBitmapDrawables.add((BitmapDrawable) BitmapDrawable.createFromStream(inputStream,null));
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
			NMALib.Log.d(DEBUG_TAG,"Ads loaded: " + s_localInterstitialBitmapDrawables.size());
		} else {
			NMALib.Log.d(DEBUG_TAG,"Aleardy loaded");
		}
	}
	
	private int nextAd() {
		int nextAdIndex = 0;
		if (s_localInterstitialBitmapDrawables != null && !s_localInterstitialBitmapDrawables.isEmpty()) {
			// When a round is exhausted, all indexes return to the pool and step resets to 0, so
			// the new round starts with a random pick. With three images the first round goes 0,
			// then a random one of the other two, then the last left, then a refill.
			if (s_availableAds.isEmpty()) {
				step = 0;
				s_availableAds.clear();
				for (int i = 0; i < s_localInterstitialBitmapDrawables.size(); i++)
					s_availableAds.add(i);
			}
			if (step%2 == 0) {
				if(!s_availableAds.isEmpty()) {
					int nextAd = randomGenerator.nextInt(s_availableAds.size());
					nextAdIndex = s_availableAds.get(nextAd);
					s_availableAds.remove(nextAd);
				}
			} else {
				if(!s_availableAds.isEmpty()) {
					nextAdIndex = s_availableAds.get(0);
					s_availableAds.remove(0);
				}
			}
			step++;		
		} else {
			nextAdIndex = -1;
		}		
		return nextAdIndex;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public static void startInterstitial(Activity act) {
		if (!s_showingInterstitial) {
			s_showingInterstitial = true;
			Intent intent = new Intent(act,LocalInterstitialActivity.class);
			// The flag is set before starting and cleared only in onDestroy, so calls in between
			// are ignored; SINGLE_TOP avoids a new copy when one is already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			act.startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		this.finish();
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		// Clearing the flag here lets startInterstitial launch again.
		s_showingInterstitial = false;
		NMALib.onAdDismiss(null);
	}
	
}
