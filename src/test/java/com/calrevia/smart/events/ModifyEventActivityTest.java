/*
 * Walks one stored irrigation from the main menu through the events list into ModifyEventActivity,
 * then changes it through each sub-screen that activity opens. Each sub-screen is reached with
 * next() and left with back(), and the test checks the value shown on the modify screen after each
 * return. Finally it reads the stored event back through the EventsManager returned by store(),
 * which shows that every change was saved. The other tests check that a changed date is clamped
 * between the neighbouring irrigations, and that a comment entered in the rating is counted only
 * once.
 */
package com.calrevia.smart.events;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.EditOneItemActivity;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.PickDateAndTimeActivity;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;

import org.junit.Test;

import java.text.DateFormat;
import java.util.Calendar;

import static com.calrevia.smart.events.EventsTestSupport.*;
import static org.junit.Assert.*;

/** One irrigation modified through each sub-screen of ModifyEventActivity, then deleted. */
public class ModifyEventActivityTest extends AppTest {

	/**
	 * Reads the current text of a TextView in an activity; the overload below does the same for a
	 * list row view.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void modifyAndDelete() {
		// The arguments are read as number, days after BASE, water amount, balloon size and
		// satisfaction; the graphs tests bear this order out, and a satisfaction of 0 leaves the
		// event unrated.
		EventsManager em = store(irrigation(1, 0, 500, 3, 0));
		MainMenuActivity menu = start();
		// Row 1 of the main menu opens the events list; row 0 of that list is the only irrigation.
		click(menu.findViewById(R.id.main_menu_listView), 1);
		EventsActivity events = next(menu, EventsActivity.class);
		click(events.findViewById(R.id.events_listView), 0);
		ModifyEventActivity modify = next(events, ModifyEventActivity.class);

		// Date and time
		modify.findViewById(R.id.modify_event_date_time).performClick();
		PickDateAndTimeActivity pick = next(modify, PickDateAndTimeActivity.class);
		// The picker receives the event's current date in seconds, which is BASE for an irrigation
		// stored 0 days after it.
		assertEquals(BASE, pick.getIntent().getLongExtra("time", 0));
		((DatePicker) pick.findViewById(R.id.activity_pick_date_and_time_datePicker)).updateDate(2023, 10, 20);
		((TimePicker) pick.findViewById(R.id.activity_pick_date_and_time_timePicker)).setCurrentHour(7);
		((TimePicker) pick.findViewById(R.id.activity_pick_date_and_time_timePicker)).setCurrentMinute(30);
		pick.findViewById(R.id.activity_pick_date_and_time_confirm_button).performClick();
		back(pick, modify);
		// The expected time starts from BASE so that the seconds and milliseconds not set on the
		// next line match the stored ones.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(BASE * 1000);
		// Calendar months count from 0, so 10 is the eleventh month; this matches the updateDate
		// call above.
		cal.set(2023, 10, 20, 7, 30);
		// The row shows only the date part, in the default date format, so the 7:30 time is
		// checked later against the stored seconds.
		assertEquals(DateFormat.getDateInstance().format(cal.getTime()), text(modify, R.id.modify_event_date_time_textView));

		// Comment
		((EditText) modify.findViewById(R.id.modify_event_comment_editText)).setText("Felt fine");
		// The comment only reaches the event through the done button; it is checked in the stored
		// rating below.
		modify.findViewById(R.id.modify_event_comment_done_button).performClick();

		// Evacuation 15 -> 17 min: total 20 -> 22 min
		modify.findViewById(R.id.modify_event_duration).performClick();
		// The duration screen opens with an evacuation time of 15; two plus presses make it 17,
		// and the total follows.
		TreatmentDurationActivity duration = next(modify, TreatmentDurationActivity.class);
		assertEquals("15", text(duration, R.id.treatment_duration_evacuation_value_textView));
		duration.findViewById(R.id.treatment_duration_edit_evacuation_imageView).performClick();
		EditOneItemActivity edit = next(duration, EditOneItemActivity.class);
		edit.findViewById(R.id.edit_one_item_plusButton).performClick();
		edit.findViewById(R.id.edit_one_item_plusButton).performClick();
		edit.findViewById(R.id.edit_one_item_confirm_button).performClick();
		back(edit, duration);
		// The total is recomputed on the duration screen as soon as the edit screen returns.
		assertEquals("22", text(duration, R.id.treatment_duration_total_value_textView));
		duration.findViewById(R.id.treatment_duration_button).performClick();
		back(duration, modify);
		// The modify screen shows the new total with a trailing asterisk.
		assertEquals("22 min*", text(modify, R.id.modify_event_duration_textView));

		// Bowel openings and Bristol type through the rating: 4 stars, then question 7 of 8
		modify.findViewById(R.id.modify_event_rate_button).performClick();
		// In the rating list, -1 as a row means the navigation button at the end of the page; the
		// star is on row 1 of the first page.
		RateEventActivity rate = next(modify, RateEventActivity.class);
		ListView lv = rate.findViewById(R.id.rate_event_listView);
		tap(lv, 1, R.id.list_item_rating_star4_imageView);
		tap(lv, -1, R.id.list_item_next_button_next_button);
		// The first next and five more pages reach the page that holds the bowel-opening and
		// Bristol questions.
		for (int i = 1; i < 6; i++) tap(lv, -1, R.id.list_item_previous_next_button_next_button);
		tap(lv, 2, R.id.list_item_radio_radio); // yes
		tap(lv, 5, R.id.list_item_radio_radio); // two
		tap(lv, 12, R.id.list_item_radio_thumbnail_radio); // type 5
		tap(lv, -1, R.id.list_item_previous_next_button_next_button);
		tap(lv, -1, R.id.list_item_previous_finish_button_finish_button);
		back(rate, modify);
		assertEquals("2 times", text(modify, R.id.modify_event_bowel_openings_textView));
		assertEquals(modify.getString(R.string.type5), text(modify, R.id.modify_event_bristol_textView));

		// Delete after the confirmation: the list is empty
		modify.findViewById(R.id.modify_event_delete_button).performClick();
		PopupActivity popup = next(modify, PopupActivity.class);
		popup.findViewById(R.id.activity_popup_button1).performClick();
		back(popup, modify);
		back(modify, events);
		assertEquals(0, ((ListView) events.findViewById(R.id.events_listView)).getAdapter().getCount());

		// Deleted events are left out of the list, so this read includes them to find the deleted
		// event at index 0.
		em.readEventsIncludingDeleted();
		Event e = em.getEventByIndex(0);
		// The stored date is in seconds, so the expected calendar time is divided by 1000, keeping
		// the seconds taken from BASE.
		assertEquals(cal.getTimeInMillis() / 1000, (long) e.getDate());
		// The total time is stored in seconds: 22 minutes × 60 = 1320.
		assertEquals(1320, (int) e.getDeviceEvent().getTotalTime());
		assertEquals("Felt fine", e.getRating().getComment());
		assertEquals(4, (int) e.getRating().getSatisfactionRating());
		assertEquals(5, (int) e.getRating().getBristolIndexOfBowelOpenings());
		assertTrue(e.isDeleted());
	}

	/**
	 * Joins the number shown in each row, for example "321" when three irrigations are listed
	 * newest first.
	 */
	private static String numbers(ListView lv) {
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) s += text(row(lv, i), R.id.list_item_event_summary_id);
		return s;
	}

	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Picks the day of the given time (seconds) and confirms. */
	private static void pickDay(ModifyEventActivity modify, long seconds) {
		// Only the day changes; the time pickers keep the event's time of day.
		modify.findViewById(R.id.modify_event_date_time).performClick();
		PickDateAndTimeActivity pick = next(modify, PickDateAndTimeActivity.class);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(seconds * 1000);
		((DatePicker) pick.findViewById(R.id.activity_pick_date_and_time_datePicker)).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		pick.findViewById(R.id.activity_pick_date_and_time_confirm_button).performClick();
		back(pick, modify);
	}

	@Test
	public void dateStaysBetweenTheNeighbouringIrrigations() {
		// Irrigations 1, 2 and 3 lie on days 0, 1 and 2; the list shows them newest first, so row
		// 1 is irrigation 2.
		EventsManager em = store(irrigation(1, 0, 500, 3, 4), irrigation(2, 1, 700, 3, 4), irrigation(3, 2, 600, 3, 0));
		MainMenuActivity menu = start();
		click(menu.findViewById(R.id.main_menu_listView), 1);
		EventsActivity events = next(menu, EventsActivity.class);
		ListView lv = events.findViewById(R.id.events_listView);
		assertEquals("321", numbers(lv));
		click(lv, 1);
		ModifyEventActivity modify = next(events, ModifyEventActivity.class);

		// Three days before irrigation 1: one minute after it
		pickDay(modify, BASE - 3 * DAY);
		// Sorting by number puts irrigation 2 at index 1 whatever its new date is.
		em.readEvents("number");
		assertEquals(BASE + 60, (long) em.getEventByIndex(1).getDate());

		// Three days after irrigation 3: one minute before it
		pickDay(modify, BASE + 5 * DAY);
		em.readEvents("number");
		assertEquals(BASE + 2 * DAY - 60, (long) em.getEventByIndex(1).getDate());

		back(modify, events);
		// Because of the clamping, the list order after returning is unchanged.
		assertEquals("321", numbers(lv));
		// Irrigation 3 was stored with a satisfaction of 0, so its row still asks to be rated.
		assertEquals(events.getString(R.string.ratethisevent), text(row(lv, 0), R.id.list_item_event_summary_rate_this_event));
	}

	@Test
	public void leavingAfterARatingDoesNotCountTheCommentAgain() {
		EventsManager em = store(irrigation(1, 0, 500, 3, 0));
		MainMenuActivity menu = start();
		click(menu.findViewById(R.id.main_menu_listView), 1);
		EventsActivity events = next(menu, EventsActivity.class);
		click(events.findViewById(R.id.events_listView), 0);
		ModifyEventActivity modify = next(events, ModifyEventActivity.class);

		// Rated with a comment on the last page
		modify.findViewById(R.id.modify_event_rate_button).performClick();
		RateEventActivity rate = next(modify, RateEventActivity.class);
		ListView lv = rate.findViewById(R.id.rate_event_listView);
		tap(lv, 1, R.id.list_item_rating_star4_imageView);
		tap(lv, -1, R.id.list_item_next_button_next_button);
		// This goes one page further than in modifyAndDelete, to the last page, whose row 1 is the
		// comment box.
		for (int i = 1; i < 7; i++) tap(lv, -1, R.id.list_item_previous_next_button_next_button);
		android.view.View commentRow = row(lv, 1);
		((EditText) commentRow.findViewById(R.id.list_item_textbox_editText)).setText("ok");
		commentRow.findViewById(R.id.list_item_textbox_done_button).performClick();
		tap(lv, -1, R.id.list_item_previous_finish_button_finish_button);
		back(rate, modify);
		// The comment written in the rating shows up in the modify screen's comment field.
		assertEquals("ok", text(modify, R.id.modify_event_comment_editText));
		em.readEvents();
		// Entering the comment once through the rating counts as one comment.
		assertEquals(1, (int) em.getEventByIndex(0).getRating().getNumberOfComments());

		// Leaving without editing the comment changes nothing
		modify.getWindow().getDecorView().findViewById(R.id.actionbar_parent_title).performClick();
		back(modify, events);
		em.readEvents();
		assertEquals("ok", em.getEventByIndex(0).getRating().getComment());
		assertEquals(1, (int) em.getEventByIndex(0).getRating().getNumberOfComments());
	}
}
