package com.chartboost.sdk.Model;

/**
 * Stand-in for the Chartboost SDK's error kinds (an ad network that can't be had here): only the
 * one the Chartboost stand-in reports, a call made outside a session.
 */
public class CBError {

	public enum CBImpressionError {
		NO_SESSION
	}

	/**
	 * The stand-in records no clicks, so it has no click error to report.
	 */
	public enum CBClickError {
	}
}
