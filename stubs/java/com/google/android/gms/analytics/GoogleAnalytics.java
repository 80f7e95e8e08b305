// Stand-in for Google Analytics (com.google.android.gms.analytics, not served): hands out
// trackers made from a tracker configuration resource; no network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/** configResId is the tracker's XML configuration (R.xml...): kept, not parsed. */
	public Tracker newTracker(int configResId) {
		return new Tracker(configResId);
	}
}
