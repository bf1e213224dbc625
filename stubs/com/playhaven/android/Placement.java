package com.playhaven.android;

import android.content.Context;

/**
 * Stand-in for a PlayHaven placement (an ad service that can't be had here). preload answers the
 * listener at once: content loaded when PlayHaven is configured, failed otherwise.
 */
public class Placement {

	private final String m_placementTag;
	private PlacementListener m_listener = null;

	public Placement(String placementTag) {
		m_placementTag = placementTag;
	}

	public String getPlacementTag() {
		return m_placementTag;
	}

	public void setListener(PlacementListener listener) {
		m_listener = listener;
	}

	public PlacementListener getListener() {
		return m_listener;
	}

	public void preload(Context context) {
		if (m_listener == null) {
			return;
		}
		// Answers before preload returns; the real preload loads content over the network.
		if (PlayHaven.isConfigured()) {
			m_listener.contentLoaded(this);
		} else {
			m_listener.contentFailed(this, new PlayHavenException("PlayHaven is not configured"));
		}
	}
}
