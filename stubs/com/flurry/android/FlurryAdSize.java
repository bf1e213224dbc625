package com.flurry.android;

/**
 * Stand-in for Flurry's ad sizes (an ad service that can't be had here).
 */
public enum FlurryAdSize {
	/**
	 * Flurry also has BANNER_TOP and BANNER_BOTTOM.
	 */
	FULLSCREEN
}
