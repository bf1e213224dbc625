package com.bda.controller;

/**
 * Stand-in for the MOGA controller's listener (see Controller).
 */
public interface ControllerListener {
	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
