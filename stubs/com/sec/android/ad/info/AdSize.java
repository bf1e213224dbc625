package com.sec.android.ad.info;

/**
 * Stand-in for Samsung AdHub's ad sizes (an ad service that can't be had here): width and height
 * in dp.
 */
public class AdSize {

	public static final AdSize BANNER_320x50 = new AdSize(320, 50);
	public static final AdSize BANNER_640x100 = new AdSize(640, 100);
	public static final AdSize TABLET_300x250 = new AdSize(300, 250);
	public static final AdSize TABLET_728x90 = new AdSize(728, 90);

	private final int m_width;
	private final int m_height;

	private AdSize(int width, int height) {
		m_width = width;
		m_height = height;
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	@Override
	public String toString() {
		return m_width + "x" + m_height;
	}
}
