package com.playhaven.android;

import android.content.Context;

/**
 * Stand-in for the PlayHaven SDK (an ad service that can't be had here). configure keeps the
 * token and secret and refuses a missing one; the content calls need it configured.
 */
public class PlayHaven {

	private static Context s_context = null;
	private static String s_token = null;
	private static String s_secret = null;

	public static void configure(Context context, String token, String secret) throws PlayHavenException {
		if (token == null || token.length() == 0 || secret == null || secret.length() == 0) {
			throw new PlayHavenException("token and secret are required");
		}
		s_context = context.getApplicationContext();
		s_token = token;
		s_secret = secret;
	}

	public static boolean isConfigured() {
		return s_token != null && s_secret != null;
	}
}
