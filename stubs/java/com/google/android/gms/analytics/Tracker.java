// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, not served): keeps
// the configuration resource id it was made from; sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

	private final int configResId;

	Tracker(int configResId) {
		this.configResId = configResId;
	}

	public int getConfigResId() {
		return configResId;
	}
}
