/*
 * Walks the bowel evaluation screens in demo mode by opening each started screen itself and
 * handing its result back to the bowel list. The order is always the same: open the screen, act on
 * it, deliver its result with receiveResult, then take the bowel list's next started screen. The
 * ten NBD answers lead to the score screen. Continuing from there opens the irrigation questions,
 * and leaving those fills or skips the extra detail rows. The tests check scores, list and detail
 * texts, and the evaluation's irrigationQuestionsCompleted flag.
 */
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class BowelTest extends AppTest {

	private String text(ListView lv, int row, int id) {
		// Each call builds the row afresh from the adapter, so it works without the ListView being
		// laid out.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	/** From the first start in demo mode, with an MS diagnosis and a due bowel reminder, to the bowel list. */
	private Activity openBowelList() throws Exception {
		startApp();
		// On a first start in demo mode, the start screen's demo button leads on to the main menu.
		open(nextScreen()).findViewById(R.id.startup_first_time_demo_button).performClick();
		Activity menu = open(nextScreen());
		nextScreen(); // the settings, asked for while mandatory ones are empty
		SettingsManager sm = SettingsManager.getInstance(menu);
		// The diagnosis and the due reminder are written straight into storage, not through the
		// settings screen that was only taken off the queue.
		sm.writeSetting(sm.putSetting("diagnosis-diagnosis_ms", "1"));
		DataManager.getInstance(menu).writeSysParam(DataManager.SysParamKey.bowelReminderActive, true);
		((ListView) menu.findViewById(R.id.main_menu_listView)).performItemClick(null, 3, 0);
		// Position 3 of the main menu list is the bowel row; the screen it starts is opened and
		// returned.
		return open(nextScreen());
	}

	/** Adds an evaluation and answers the second answer of each NBD question; the score screen's request. */
	private Intent addAndAnswerNbd(Activity bowel) throws Exception {
		bowel.findViewById(R.id.bowel_add_button).performClick();
		// The add button starts the question screen, and its intent is kept so the result can be
		// matched back to it.
		Intent request = nextScreen();
		RateEventActivity rate = (RateEventActivity) open(request);
		// 1 + 3 + 0 + 0 + 0 + 6 + 6 + 0 + 0 + 0
		for (int q = 0; q < 10; q++) {
			// Position 3 picks the second answer of each question. The points listed in the
			// comment above add up to 16, which the first test asserts as the current score.
			rate.onClick("radio", null, 3, R.id.list_item_radio_radio, -1);
			// Questions 0 to 8 press next; the tenth presses finish, which sets the result the
			// bowel list receives.
			rate.onClick("", null, 0, q < 9 ? R.id.list_item_previous_next_button_next_button : R.id.list_item_previous_finish_button_finish_button, 0);
		}
		// Handing the rating screen's result to the bowel list makes it start the score screen,
		// whose intent is returned.
		shadowOf(bowel).receiveResult(request, shadowOf(rate).getResultCode(), shadowOf(rate).getResultIntent());
		return nextScreen();
	}

	/** Continue on the score screen; the irrigation questions open. */
	private ActivityController<RateEventActivity> continueToIrrigationQuestions(Activity bowel, Intent score) throws Exception {
		Activity scoreScreen = open(score);
		scoreScreen.findViewById(R.id.activity_show_nbd_score_continue_button).performClick();
		// The score screen's result goes back to the bowel list, which then starts the irrigation
		// questions checked below.
		shadowOf(bowel).receiveResult(score, shadowOf(scoreScreen).getResultCode(), shadowOf(scoreScreen).getResultIntent());
		Intent request = nextScreen();
		assertEquals(RateEventActivity.class.getName(), request.getComponent().getClassName());
		// The screen is returned as a controller so a test can pause it before handing back its
		// result.
		return Robolectric.buildActivity(RateEventActivity.class, request).setup();
	}

	/** The questions screen has finished: it pauses (and stores), then the bowel screen gets its result. */
	private void returnFrom(ActivityController<RateEventActivity> rate, Activity bowel) {
		rate.pause();
		// The result is read after the pause, so whatever the pause stores is already written.
		shadowOf(bowel).receiveResult(rate.get().getIntent(), shadowOf(rate.get()).getResultCode(), shadowOf(rate.get()).getResultIntent());
	}

	private int latestIrrigationQuestionsCompleted(Activity bowel) {
		BowelManager bm = BowelManager.getInstance(bowel);
		// Sorting by date, newest first, puts the latest evaluation at index 0.
		bm.readEvaluations(BowelManager.BowelKey.date, DataManager.SortDirection.Descending);
		return bm.getEvaluations().get(0).getIrrigationQuestionsCompleted();
	}

	/** Opens the latest evaluation's details (its NBD score screen is left unopened); their list. */
	private ListView openDetails(Activity bowel) throws Exception {
		((ListView) bowel.findViewById(R.id.bowel_listView)).performItemClick(null, 0, 0);
		Activity details = open(nextScreen());
		// Opening the details also starts the score screen. Taking it off the queue both checks it
		// and keeps it from being read as the next screen later.
		assertEquals(ShowNbdScoreActivity.class.getName(), nextScreen().getComponent().getClassName());
		return (ListView) details.findViewById(R.id.bowel_listView);
	}

	@Test
	public void evaluationIsAnsweredScoredListedAndShown() throws Exception {
		Activity bowel = openBowelList();
		DataManager dm = DataManager.getInstance(bowel);
		Intent score = addAndAnswerNbd(bowel);
		// Finishing an evaluation clears the bowel reminder set in openBowelList.
		assertFalse(dm.readSysParamAsBoolean(DataManager.SysParamKey.bowelReminderActive));

		assertEquals(ShowNbdScoreActivity.class.getName(), score.getComponent().getClassName());
		assertEquals(16, score.getIntExtra("currentScore", 0));
		assertEquals(12, score.getIntExtra("previousScore", 0));
		ListView lv = (ListView) bowel.findViewById(R.id.bowel_listView);
		// Two rows: the new evaluation on top, plus one stored before it.
		assertEquals(2, lv.getAdapter().getCount());
		TranslationManager tm = TranslationManager.getInstance(bowel);
		// The summary cell shows the translated nbdscore label, a space, then the score: "… 16".
		assertEquals(tm.getString(R.string.nbdscore) + " 16", text(lv, 0, R.id.list_item_bowel_summary_complete));

		lv.performItemClick(null, 0, 0);
		Activity details = open(nextScreen());
		assertEquals(16, nextScreen().getIntExtra("currentScore", 0));
		ListView detailList = (ListView) details.findViewById(R.id.bowel_listView);
		// Ten detail rows, one for each NBD question.
		assertEquals(10, detailList.getAdapter().getCount());
		assertEquals(tm.getString("twotosixtimesaweek"), text(detailList, 0, R.id.list_item_bowel_detail_answer_textView));
	}

	@Test
	public void irrigationAnswersAreShownAndCompleteTheEvaluation() throws Exception {
		Activity bowel = openBowelList();
		ActivityController<RateEventActivity> controller = continueToIrrigationQuestions(bowel, addAndAnswerNbd(bowel));
		RateEventActivity rate = controller.get();
		ListView lv = (ListView) rate.findViewById(R.id.rate_event_listView);
		int next = R.id.list_item_previous_next_button_next_button;

		// Position 2 of the first irrigation question is "daily".
		rate.onClick("radio", null, 2, R.id.list_item_radio_radio, -1); // daily
		rate.onClick("", null, 0, next, 0);
		// One stepper view is taken and its plus button is pressed 25 times, giving the "25"
		// minutes checked in the details.
		android.view.View stepper = lv.getAdapter().getView(2, null, lv);
		for (int i = 0; i < 25; i++) {
			stepper.findViewById(R.id.list_item_stepper_plusButton).performClick();
		}
		rate.onClick("", null, 0, next, 0);
		// The fourth star gives the satisfaction answer "4".
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.list_item_rating_star4_imageView).performClick();
		rate.onClick("", null, 0, next, 0);
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.list_item_checkbox_checkBox).performClick(); // leakage around catheter
		lv.getAdapter().getView(4, null, lv).findViewById(R.id.list_item_checkbox_checkBox).performClick(); // rectal pain
		rate.onClick("", null, 0, next, 0);
		rate.onClick("radio", null, 3, R.id.list_item_radio_radio, -1); // a little
		rate.onClick("", null, 0, R.id.list_item_previous_finish_button_finish_button, 0);
		returnFrom(controller, bowel);

		assertEquals(1, latestIrrigationQuestionsCompleted(bowel));
		ListView details = openDetails(bowel);
		// 15 rows: the 10 NBD rows, then the 5 irrigation rows.
		assertEquals(15, details.getAdapter().getCount());
		TranslationManager tm = TranslationManager.getInstance(bowel);
		String[][] expected = {
				{ "howoftendoyouirrigate", tm.getString("daily") },
				{ "howmanyminutesdoesanirrigationtake", "25" },
				{ "howsatisfiedareyouwithyourbowelfunction", "4" },
				{ "whichproblemsdoyouusuallyhavewithirrigation", tm.getString("leakagearoundcatheter") + ", " + tm.getString("rectalpain") },
				{ "howmuchdoesyourbowelfunctionaffectyourlife", tm.getString("alittle") } };
		// The irrigation rows start at index 10. The two checked problems are joined with ", " in
		// the order they appear in the list.
		for (int i = 0; i < expected.length; i++) {
			assertEquals(tm.getString(expected[i][0]), text(details, 10 + i, R.id.list_item_bowel_detail_question_textView));
			assertEquals(expected[i][1], text(details, 10 + i, R.id.list_item_bowel_detail_answer_textView));
		}
	}

	@Test
	public void irrigationQuestionsLeftAtOnceAreNotCompleted() throws Exception {
		Activity bowel = openBowelList();
		ActivityController<RateEventActivity> controller = continueToIrrigationQuestions(bowel, addAndAnswerNbd(bowel));
		// Leaving through the back arrow without answering should leave the evaluation incomplete.
		controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // the back arrow
		returnFrom(controller, bowel);

		// The flag stays 0, and the details keep only the 10 NBD rows.
		assertEquals(0, latestIrrigationQuestionsCompleted(bowel));
		assertEquals(10, openDetails(bowel).getAdapter().getCount());
	}
}
