package com.zenlelor.ads;

/**
 * One entry of the placement list in settings_ads: a placement name and the network that serves it.
 */
public class Placement {

	private String m_name;
	private String m_network;

	/**
	 * network is null when the placement element has no network attribute.
	 */
	public Placement(String name, String network) {
		m_name = name;
		m_network = network;
	}

	public String getName() {
		return m_name;
	}

	public String getNetwork() {
		return m_network;
	}
}
