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

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void modifyAndDelete() {
		EventsManager em = store(irrigation(1, 0, 500, 3, 0));
		MainMenuActivity menu = start();
		click(menu.findViewById(R.id.main_menu_listView), 1);
		EventsActivity events = next(menu, EventsActivity.class);
		click(events.findViewById(R.id.events_listView), 0);
		ModifyEventActivity modify = next(events, ModifyEventActivity.class);

		// Date and time
		modify.findViewById(R.id.modify_event_date_time).performClick();
		PickDateAndTimeActivity pick = next(modify, PickDateAndTimeActivity.class);
		assertEquals(BASE, pick.getIntent().getLongExtra("time", 0));
		((DatePicker) pick.findViewById(R.id.activity_pick_date_and_time_datePicker)).updateDate(2023, 10, 20);
		((TimePicker) pick.findViewById(R.id.activity_pick_date_and_time_timePicker)).setCurrentHour(7);
		((TimePicker) pick.findViewById(R.id.activity_pick_date_and_time_timePicker)).setCurrentMinute(30);
		pick.findViewById(R.id.activity_pick_date_and_time_confirm_button).performClick();
		back(pick, modify);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(BASE * 1000);
		cal.set(2023, 10, 20, 7, 30);
		assertEquals(DateFormat.getDateInstance().format(cal.getTime()), text(modify, R.id.modify_event_date_time_textView));

		// Comment
		((EditText) modify.findViewById(R.id.modify_event_comment_editText)).setText("Felt fine");
		modify.findViewById(R.id.modify_event_comment_done_button).performClick();

		// Evacuation 15 -> 17 min: total 20 -> 22 min
		modify.findViewById(R.id.modify_event_duration).performClick();
		TreatmentDurationActivity duration = next(modify, TreatmentDurationActivity.class);
		assertEquals("15", text(duration, R.id.treatment_duration_evacuation_value_textView));
		duration.findViewById(R.id.treatment_duration_edit_evacuation_imageView).performClick();
		EditOneItemActivity edit = next(duration, EditOneItemActivity.class);
		edit.findViewById(R.id.edit_one_item_plusButton).performClick();
		edit.findViewById(R.id.edit_one_item_plusButton).performClick();
		edit.findViewById(R.id.edit_one_item_confirm_button).performClick();
		back(edit, duration);
		assertEquals("22", text(duration, R.id.treatment_duration_total_value_textView));
		duration.findViewById(R.id.treatment_duration_button).performClick();
		back(duration, modify);
		assertEquals("22 min*", text(modify, R.id.modify_event_duration_textView));

		// Bowel openings and Bristol type through the rating: 4 stars, then question 7 of 8
		modify.findViewById(R.id.modify_event_rate_button).performClick();
		RateEventActivity rate = next(modify, RateEventActivity.class);
		ListView lv = rate.findViewById(R.id.rate_event_listView);
		tap(lv, 1, R.id.list_item_rating_star4_imageView);
		tap(lv, -1, R.id.list_item_next_button_next_button);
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

		em.readEventsIncludingDeleted();
		Event e = em.getEventByIndex(0);
		assertEquals(cal.getTimeInMillis() / 1000, (long) e.getDate());
		assertEquals(1320, (int) e.getDeviceEvent().getTotalTime());
		assertEquals("Felt fine", e.getRating().getComment());
		assertEquals(4, (int) e.getRating().getSatisfactionRating());
		assertEquals(5, (int) e.getRating().getBristolIndexOfBowelOpenings());
		assertTrue(e.isDeleted());
	}
}
