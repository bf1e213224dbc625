package com.playhaven.android.view;

/**
 * Stand-in for PlayHaven's content view (an ad service that can't be had here): only how a
 * content was dismissed, closed by the user or closed by itself.
 */
public class PlayHavenView {

	public enum DismissType {
		UserClose,
		SelfClose
	}
}
