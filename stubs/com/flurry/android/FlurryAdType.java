package com.flurry.android;

/**
 * Stand-in for Flurry's ad types (an ad service that can't be had here): the stand-in serves only
 * full-screen ads.
 */
public enum FlurryAdType {
	FULLSCREEN
}
