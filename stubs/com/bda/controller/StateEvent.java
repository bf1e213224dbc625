package com.bda.controller;

/**
 * Stand-in for a MOGA controller state event: a state (1 connection, 2 low power, 4 product
 * version) and its new value.
 */
public class StateEvent {
	private final int state;
	private final int action;

	public StateEvent(int state, int action) {
		this.state = state;
		this.action = action;
	}

	public int getState() {
		return state;
	}

	public int getAction() {
		return action;
	}
}
