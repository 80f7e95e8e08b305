// Stand-in for Firebase Analytics (com.google.firebase.analytics, not served): keeps each logged
// event (name and a copy of its parameters) in a list that a test can read; no network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

	/** One logged event. */
	public static final class Event {
		public final String name;
		public final Bundle params;

		Event(String name, Bundle params) {
			this.name = name;
			this.params = params;
		}
	}

	private static FirebaseAnalytics instance;
	private final List<Event> events = new ArrayList<Event>();

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) instance = new FirebaseAnalytics();
		return instance;
	}

	public synchronized void logEvent(String name, Bundle params) {
		events.add(new Event(name, params == null ? null : new Bundle(params)));
	}

	/** The events logged so far, oldest first (the list itself: a test may clear it). */
	public synchronized List<Event> getEvents() {
		return events;
	}
}
