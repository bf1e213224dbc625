package com.bda.controller;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

/**
 * Stand-in for the MOGA controller service; the device is not rebuilt. What the device would send
 * is handed to dispatch(), which delivers it to the registered listener on its handler, and
 * getState answers from the state events it was last given.
 */
public class Controller {
	private static Controller sInstance;

	private final SparseIntArray states = new SparseIntArray();
	private ControllerListener listener;
	private Handler handler;
	private boolean running;

	public static synchronized Controller getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Controller();
		}
		return sInstance;
	}

	/**
	 * Always succeeds; the real init can fail when the controller service is absent.
	 */
	public boolean init() {
		running = true;
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	public int getState(int state) {
		return states.get(state, 0);
	}

	public void onPause() {
		running = false;
	}

	public void onResume() {
		running = true;
	}

	public void exit() {
		running = false;
		listener = null;
		sInstance = null;
	}

	/** Delivers a KeyEvent, MotionEvent or StateEvent from the device to the listener. */
	public void dispatch(final Object event) {
		if (event instanceof StateEvent) {
			states.put(((StateEvent) event).getState(), ((StateEvent) event).getAction());
		}
		if (listener == null || !running) {
			return;
		}
		final ControllerListener target = listener;
		handler.post(new Runnable() {
			public void run() {
				if (event instanceof KeyEvent) {
					target.onKeyEvent((KeyEvent) event);
				} else if (event instanceof MotionEvent) {
					target.onMotionEvent((MotionEvent) event);
				} else {
					target.onStateEvent((StateEvent) event);
				}
			}
		});
	}
}
