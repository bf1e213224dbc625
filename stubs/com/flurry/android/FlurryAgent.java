package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Flurry analytics agent (a service that can't be had here). A session runs from
 * onStartSession with an API key to onEndSession of the same context; events are taken only in a
 * session, timed ones are kept until endTimedEvent, and with logging on each event is written to
 * the log at the level set.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static Context s_context = null;
	private static String s_apiKey = null;
	private static boolean s_logEnabled = false;
	private static int s_logLevel = Log.WARN;
	private static final Set<String> s_timedEvents = new HashSet<String>();

	public static void onStartSession(Context context, String apiKey) {
		s_context = context;
		s_apiKey = apiKey;
	}

	public static void onEndSession(Context context) {
		// The session ends at once; Flurry keeps it open a short while so another activity can
		// continue it.
		if (context == s_context) {
			s_context = null;
			s_timedEvents.clear();
		}
	}

	static boolean inSession() {
		return s_context != null && s_apiKey != null;
	}

	public static void setLogEnabled(boolean enabled) {
		s_logEnabled = enabled;
	}

	public static void setLogLevel(int level) {
		s_logLevel = level;
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null, false);
	}

	public static void logEvent(String eventId, boolean timed) {
		logEvent(eventId, null, timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		if (!inSession()) {
			return;
		}
		if (timed) {
			s_timedEvents.add(eventId);
		}
		log("event " + eventId + (parameters != null ? " " + parameters : "") + (timed ? " (timed)" : ""));
	}

	public static void endTimedEvent(String eventId) {
		if (s_timedEvents.remove(eventId)) {
			log("end of event " + eventId);
		}
	}

	/**
	 * Events are written at INFO, so a level above INFO keeps them out.
	 */
	private static void log(String message) {
		if (s_logEnabled && s_logLevel <= Log.INFO) {
			Log.i(TAG, message);
		}
	}
}
