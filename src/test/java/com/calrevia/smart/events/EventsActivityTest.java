/*
 * Stores three irrigations, starts the app to the main menu, then moves through the irrigations
 * list with the EventsTestSupport helpers, whose next and back keep one controller per shown
 * screen. The test checks the menu badge, the summary cells, the rate label and the sort chooser
 * with its direction. It then opens an older irrigation, whose rating is locked.
 */
package com.calrevia.smart.events;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.MultiChoiceActivity;
import com.calrevia.smart.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.calrevia.smart.events.EventsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Irrigations list from the main menu: summary cells, unrated badge, sort chooser and direction, open one. */
public class EventsActivityTest extends AppTest {

	private static String numbers(ListView lv) {
		String s = "";
		// Joins each row's number text, so "321" means irrigations 3, 2, 1 from top to bottom.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) s += text(row(lv, i), R.id.list_item_event_summary_id);
		return s;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listSortOpen() {
		// The arguments are number, day, water, balloon and satisfaction; only irrigation 3 is
		// stored with satisfaction 0.
		store(irrigation(1, 0, 500, 3, 4), irrigation(2, 1, 900, 4, 2), irrigation(3, 2, 700, 2, 0));
		MainMenuActivity menu = start();
		ListView menuList = menu.findViewById(R.id.main_menu_listView);
		View irrigationsRow = row(menuList, 1);
		// The irrigations row's badge reads "1".
		assertEquals("1", text(irrigationsRow, R.id.main_menu_notification_textView));
		assertEquals(View.VISIBLE, irrigationsRow.findViewById(R.id.main_menu_notification_textView).getVisibility());

		click(menuList, 1);
		EventsActivity events = next(menu, EventsActivity.class);
		ListView lv = events.findViewById(R.id.events_listView);
		// By default the newest comes first.
		assertEquals("321", numbers(lv));
		View latest = row(lv, 0);
		assertEquals("700", text(latest, R.id.list_item_event_summary_water_textView));
		// Irrigation 3 lasts 1200 + 300·2 = 1800 s, so the cell shows 30.
		assertEquals("30", text(latest, R.id.list_item_event_summary_duration_textView));
		assertEquals(events.getString(R.string.ratethisevent), text(latest, R.id.list_item_event_summary_rate_this_event));
		// The oldest row hides its rate label but keeps its space (INVISIBLE).
		assertEquals(View.INVISIBLE, row(lv, 2).findViewById(R.id.list_item_event_summary_rate_this_event).getVisibility());

		// Sort by water amount (the chooser's first option), then flip the direction
		shadowOf(events).clickMenuItem(R.id.events_summary_sort_order);
		MultiChoiceActivity chooser = next(events, MultiChoiceActivity.class);
		assertEquals(6, chooser.getIntent().getIntExtra("selection", 0));
		tap(chooser.findViewById(R.id.multichoice_listView), 0, R.id.list_item_radio_radio);
		chooser.findViewById(R.id.multichoice_btnConfirm).performClick();
		back(chooser, events);
		// The waters are 900, 700 and 500, so "231" is the largest first; the choice is saved as
		// waterAmount.
		assertEquals("231", numbers(lv));
		assertEquals("waterAmount", DataManager.getInstance(RuntimeEnvironment.getApplication()).readSysParam(DataManager.SysParamKey.eventSortOrder));
		shadowOf(events).clickMenuItem(R.id.events_summary_sort_direction);
		// Flipping the direction gives the smallest first: 500, 700, 900.
		assertEquals("132", numbers(lv));

		// An older irrigation opens locked: it can no longer be rated
		click(lv, 2);
		// After the flip, row 2 is irrigation 2: 900 ml, with the rate button disabled.
		ModifyEventActivity modify = next(events, ModifyEventActivity.class);
		assertEquals("Irrigation 2", text(modify.getWindow().getDecorView(), R.id.actionbar_title));
		assertEquals("900 ml", text(modify.getWindow().getDecorView(), R.id.modify_event_water_textView));
		assertFalse(modify.findViewById(R.id.modify_event_rate_button).isEnabled());
	}
}
