package com.calrevia.smart.bowel;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.events.RateEventActivity;
import com.calrevia.smart.settings.SettingsManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class BowelTest extends AppTest {

	private String text(ListView lv, int row, int id) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void evaluationIsAnsweredScoredListedAndShown() throws Exception {
		startApp();
		open(nextScreen()).findViewById(R.id.startup_first_time_demo_button).performClick();
		Activity menu = open(nextScreen());
		nextScreen(); // the settings, asked for while mandatory ones are empty
		SettingsManager sm = SettingsManager.getInstance(menu);
		sm.writeSetting(sm.putSetting("diagnosis-diagnosis_ms", "1"));
		DataManager dm = DataManager.getInstance(menu);
		dm.writeSysParam(DataManager.SysParamKey.bowelReminderActive, true);

		ListView menuList = (ListView) menu.findViewById(R.id.main_menu_listView);
		menuList.performItemClick(null, 3, 0);
		Activity bowel = open(nextScreen());
		bowel.findViewById(R.id.bowel_add_button).performClick();
		assertFalse(dm.readSysParamAsBoolean(DataManager.SysParamKey.bowelReminderActive));
		Intent request = nextScreen();
		RateEventActivity rate = (RateEventActivity) open(request);
		// The second answer of each question: 1 + 3 + 0 + 0 + 0 + 6 + 6 + 0 + 0 + 0
		for (int q = 0; q < 10; q++) {
			rate.onClick("radio", null, 3, R.id.list_item_radio_radio, -1);
			rate.onClick("", null, 0, q < 9 ? R.id.list_item_previous_next_button_next_button : R.id.list_item_previous_finish_button_finish_button, 0);
		}
		shadowOf(bowel).receiveResult(request, shadowOf(rate).getResultCode(), shadowOf(rate).getResultIntent());

		Intent score = nextScreen();
		assertEquals(ShowNbdScoreActivity.class.getName(), score.getComponent().getClassName());
		assertEquals(16, score.getIntExtra("currentScore", 0));
		assertEquals(12, score.getIntExtra("previousScore", 0));
		ListView lv = (ListView) bowel.findViewById(R.id.bowel_listView);
		assertEquals(2, lv.getAdapter().getCount());
		TranslationManager tm = TranslationManager.getInstance(menu);
		assertEquals(tm.getString(R.string.nbdscore) + " 16", text(lv, 0, R.id.list_item_bowel_summary_complete));

		lv.performItemClick(null, 0, 0);
		Activity details = open(nextScreen());
		assertEquals(16, nextScreen().getIntExtra("currentScore", 0));
		ListView detailList = (ListView) details.findViewById(R.id.bowel_listView);
		assertEquals(10, detailList.getAdapter().getCount());
		assertEquals(tm.getString("twotosixtimesaweek"), text(detailList, 0, R.id.list_item_bowel_detail_answer_textView));
	}
}
