package com.playhaven.android;

/**
 * Stand-in for the PlayHaven SDK's exception (an ad service that can't be had here).
 */
public class PlayHavenException extends Exception {

	public PlayHavenException(String message) {
		super(message);
	}
}
