package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost SDK's preferences (an ad network that can't be had here); it keeps
 * what is set.
 */
public class CBPreferences {

	private static final CBPreferences s_instance = new CBPreferences();

	private boolean m_impressionsUseActivities = false;

	public static CBPreferences getInstance() {
		return s_instance;
	}

	public void setImpressionsUseActivities(boolean useActivities) {
		m_impressionsUseActivities = useActivities;
	}
}
