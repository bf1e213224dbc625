package com.bda.controller;

import android.util.SparseArray;

/**
 * Stand-in for a MOGA controller motion event: the values of its axes, by axis number.
 */
public class MotionEvent {
	private final SparseArray<Float> axes = new SparseArray<Float>();

	public MotionEvent setAxisValue(int axis, float value) {
		axes.put(axis, value);
		return this;
	}

	public float getAxisValue(int axis) {
		return axes.get(axis, 0f);
	}
}
