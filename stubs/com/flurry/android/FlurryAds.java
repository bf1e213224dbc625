package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Flurry's ads (an ad service that can't be had here). In a FlurryAgent session a
 * fetch makes an ad ready for its space; displayAd shows a ready ad as a full-size view in the
 * layout given, and a tap on it closes it. Each step is answered through the listener.
 */
public final class FlurryAds {

	private static FlurryAdListener s_listener = null;
	private static boolean s_testAds = false;
	private static final Set<String> s_readySpaces = new HashSet<String>();

	public static void setAdListener(FlurryAdListener listener) {
		s_listener = listener;
	}

	public static void enableTestAds(boolean enabled) {
		s_testAds = enabled;
	}

	public static boolean isAdReady(String adSpace) {
		return s_readySpaces.contains(adSpace);
	}

	public static void fetchAd(Context context, String adSpace, ViewGroup layout, FlurryAdSize size) {
		if (!FlurryAgent.inSession()) {
			if (s_listener != null) {
				s_listener.spaceDidFailToReceiveAd(adSpace);
			}
			return;
		}
		// Ready at once, before fetchAd returns; Flurry fetches over the network and calls the
		// listener later.
		s_readySpaces.add(adSpace);
		if (s_listener != null) {
			s_listener.spaceDidReceiveAd(adSpace);
		}
	}

	public static void displayAd(Context context, final String adSpace, final ViewGroup layout) {
		if (!s_readySpaces.contains(adSpace)) {
			if (s_listener != null) {
				s_listener.onRenderFailed(adSpace);
			}
			return;
		}
		if (s_listener != null && !s_listener.shouldDisplayAd(adSpace, FlurryAdType.FULLSCREEN)) {
			return;
		}
		s_readySpaces.remove(adSpace);
		View ad = new View(context);
		ad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				layout.removeView(view);
				if (s_listener != null) {
					s_listener.onAdClosed(adSpace);
				}
			}
		});
		layout.addView(ad);
		if (s_listener != null) {
			s_listener.onAdOpened(adSpace);
			s_listener.onRendered(adSpace);
		}
	}
}
