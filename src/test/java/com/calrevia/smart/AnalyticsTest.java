/*
 * Checks the analytics events tracked from the first-run screen to the main menu and the About
 * screen, and how the user name sets each event's label and debug mark. Events come from the list
 * that FirebaseAnalytics.getInstance keeps, and it is cleared wherever only the next event
 * matters.
 */
package com.calrevia.smart;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.calrevia.smart.settings.SettingsManager.SettingKey;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AnalyticsTest extends UserAppTest {

	private List<FirebaseAnalytics.Event> events;

	/** The latest event: its action, category, label and debug mark. */
	private void assertLatest(String action, String category, String label, boolean debug) {
		FirebaseAnalytics.Event event = events.get(events.size() - 1);
		Bundle p = event.params;
		assertEquals(action, event.name);
		// Joining the four values into one string makes a failure show all of them at once; the
		// debug mark counts only by whether the key is present.
		assertEquals(action + " " + category + " " + label + " " + debug,
				p.getString("action") + " " + p.getString("category") + " " + p.getString("label") + " " + p.containsKey("debug_event"));
	}

	@Test
	public void screensTrackWithDemoTestAndUnknownUserMarks() throws Exception {
		events = FirebaseAnalytics.getInstance(app()).getEvents();
		events.clear();
		// First run: demo mode, no user name
		startApp();
		Activity firstTime = open(nextScreen());
		// On the first run the app is in demo mode, so the open event is labelled first time and
		// carries the debug mark.
		assertLatest("Open", "First use", "First time", true);
		events.clear();
		firstTime.findViewById(R.id.startup_first_time_start_button).performClick();
		// Leaving demo drops the debug mark, and this Track call, which passes no label, is
		// expected to get the user's label.
		assertLatest("Start", "First use", "Unknown user", false);

		// A user name with surrounding spaces is still expected to count as the test user.
		setting(SettingKey.username, " De Bug ");
		Activity menu = open(start());
		assertLatest("Open", "Main menu", "Test user", true);

		setting(SettingKey.username, "Jane");
		shadowOf(app()).clearNextStartedActivities();
		((ListView) menu.findViewById(R.id.main_menu_listView)).performItemClick(null, 7, 0);
		open(nextScreen());
		// A plain user name is expected to add no label at all.
		assertLatest("Open", "About", null, false);

		setting(SettingKey.username, null);
		((ListView) menu.findViewById(R.id.main_menu_listView)).performItemClick(null, 7, 0);
		open(nextScreen());
		assertLatest("Open", "About", "Unknown user", false);
	}
}
