package com.bda.controller;

/**
 * Stand-in for a MOGA controller key event: an action (android.view.KeyEvent.ACTION_*) on a key code.
 */
public class KeyEvent {
	private final int action;
	private final int keyCode;

	public KeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
