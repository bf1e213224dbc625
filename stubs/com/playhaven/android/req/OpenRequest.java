package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

import com.playhaven.android.PlayHaven;

/**
 * Stand-in for PlayHaven's session-open request (an ad service that can't be had here): with
 * PlayHaven configured it opens a session, written to the log; there is no server to send it to.
 */
public class OpenRequest {

	public void send(Context context) {
		if (PlayHaven.isConfigured()) {
			Log.d("PlayHaven", "session opened for " + context.getPackageName());
		} else {
			Log.w("PlayHaven", "open request without configuration");
		}
	}
}
