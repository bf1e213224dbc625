package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player. The engine is not rebuilt: each message the Java layer
 * sends to the game's scripts is kept and logged, so that a run shows what reached the game.
 */
public class UnityPlayer {
	public static final List<String[]> messages = new ArrayList<String[]>();

	/**
	 * Unity calls the named object's script method; this stub only logs the call and keeps it in
	 * messages.
	 */
	public static synchronized void UnitySendMessage(String gameObject, String method, String arg) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + arg + ")");
		messages.add(new String[] { gameObject, method, arg });
	}
}
