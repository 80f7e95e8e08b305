/*
 * Drives the rating screen from both ends. The main menu's synchronize row asks for the latest
 * irrigation to be rated first, and that rating passes through star, radio, checkbox, multichoice,
 * thumbnail and text cells before SynchronizeActivity starts. The stored ratings of both
 * irrigations and the events' changed flag are then read back. The smaller tests cover a question
 * answer of a type that has no cell, putting the question list back into QuestionsManager, and
 * star cells that share a layout but each keep their own value.
 */
package com.calrevia.smart.events;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.MultiChoiceActivity;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.device.SynchronizeActivity;
import com.calrevia.smart.questions.Answer;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.tableviewcell.TableViewCell;
import com.calrevia.smart.tableviewcell.TableViewCellData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.calrevia.smart.events.EventsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Synchronize asks to rate the latest irrigation first; its rating goes through every kind of answer cell of EventRating.json. */
public class RateEventActivityTest extends AppTest {

	/**
	 * Fills the text box of a row and presses its done button, which is what stores the text.
	 */
	private static void type(ListView lv, int pos, String text) {
		View row = row(lv, pos);
		((EditText) row.findViewById(R.id.list_item_textbox_editText)).setText(text);
		row.findViewById(R.id.list_item_textbox_done_button).performClick();
	}

	@Test
	public void rateLatestBeforeSynchronizing() {
		// Irrigation 2 is the latest and unrated, so synchronizing asks for it to be rated.
		EventsManager em = store(irrigation(1, 0, 500, 3, 3), irrigation(2, 1, 700, 3, 0));
		DataManager dm = DataManager.getInstance(RuntimeEnvironment.getApplication());
		// Clears the changed flag on every event so that the check at the end sees only what the
		// rating set.
		dm.getDbHelper().getDb().execSQL("UPDATE events SET changed = 0");
		MainMenuActivity menu = start();
		// Row 0 of the main menu is synchronize; the popup's first button accepts rating now, and
		// the rating screen opens.
		click(menu.findViewById(R.id.main_menu_listView), 0);
		PopupActivity popup = next(menu, PopupActivity.class);
		popup.findViewById(R.id.activity_popup_button1).performClick();
		back(popup, menu);
		RateEventActivity rate = next(menu, RateEventActivity.class);
		ListView lv = rate.findViewById(R.id.rate_event_listView);

		tap(lv, 1, R.id.list_item_rating_star4_imageView);
		tap(lv, -1, R.id.list_item_next_button_next_button);
		tap(lv, 1, R.id.list_item_rating_star3_imageView);
		tap(lv, -1, R.id.list_item_previous_next_button_next_button);
		// Problems during: yes, bleeding, a lot of water leakage (multichoice screen), other described
		tap(lv, 2, R.id.list_item_radio_radio);
		tap(lv, 6, R.id.list_item_checkbox_checkBox);
		// Row 9 opens a separate multichoice screen instead of taking a tap in the list.
		click(lv, 9);
		MultiChoiceActivity choice = next(rate, MultiChoiceActivity.class);
		tap(choice.findViewById(R.id.multichoice_listView), 1, R.id.list_item_radio_radio);
		choice.findViewById(R.id.multichoice_btnConfirm).performClick();
		back(choice, rate);
		type(lv, 11, "Leak");
		tap(lv, -1, R.id.list_item_previous_next_button_next_button);
		tap(lv, 4, R.id.list_item_radio_thumbnail_radio);
		tap(lv, -1, R.id.list_item_previous_next_button_next_button);
		for (int i = 0; i < 3; i++) { // no problems since, once, no bowel opening
			tap(lv, 1, R.id.list_item_radio_radio);
			tap(lv, -1, R.id.list_item_previous_next_button_next_button);
		}
		type(lv, 1, "ok");
		tap(lv, -1, R.id.list_item_previous_finish_button_finish_button);
		back(rate, menu);
		// Once the rating is finished, the menu goes on to the synchronize screen.
		assertEquals(SynchronizeActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// Sorted by date, index 1 is the latest irrigation, the one just rated.
		em.readEvents(EventsManager.EventKey.date.toString());
		EventRating r = em.getEventByIndex(1).getRating();
		// In order these are satisfaction, complete rating, problems during, Bristol index, bowel
		// openings (−1 after "no bowel opening"), comment and comment count; two texts were typed,
		// "Leak" and "ok".
		assertEquals("4 3 2 4 -1 ok 2", r.getSatisfactionRating() + " " + r.getCompleteRating() + " " + r.getNumberOfProblemsDuringIrrigation()
				+ " " + r.getBristolIndex() + " " + r.getBowelOpenings() + " " + r.getComment() + " " + r.getNumberOfComments());
		// Index 0 is the earlier irrigation, whose problems-since values are asserted as −1 and
		// copied 1 after the latest rating.
		r = em.getEventByIndex(0).getRating();
		assertEquals(-1, (int) r.getNumberOfProblemsSinceLastIrrigation());
		assertEquals(1, (int) r.getProblemsCopied());
		// Ordered by date, the last row is the rated irrigation, whose changed flag is set again.
		Cursor c = dm.getDbHelper().getDb().rawQuery("SELECT changed FROM events ORDER BY date", null);
		c.moveToLast();
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void anAnswerOfAnUnknownTypeGetsNoRow() {
		store(irrigation(1, 0, 500, 3, 0));
		MainMenuActivity menu = start();
		click(menu.findViewById(R.id.main_menu_listView), 0);
		PopupActivity popup = next(menu, PopupActivity.class);
		popup.findViewById(R.id.activity_popup_button1).performClick();
		back(popup, menu);
		// The "slider" answer is added to the first question after the popup but before the rating
		// screen is created, so the screen builds its rows with it.
		QuestionsManager.getInstance(menu).getQuestions().get(0).getAnswers().add(new Answer("slider", "x", "", "", "", "", ""));
		RateEventActivity rate = next(menu, RateEventActivity.class);
		// The page keeps 3 rows, so the answer of unknown type adds no row.
		assertEquals(3, ((ListView) rate.findViewById(R.id.rate_event_listView)).getAdapter().getCount());
	}

	@Test
	public void questionsPutBackFromTheSharedListAreKept() {
		QuestionsManager qm = QuestionsManager.getInstance(RuntimeEnvironment.getApplication());
		// The first call loads the list from store(); the second puts back the same list the
		// manager already holds, and all 8 questions are still there.
		qm.putQuestions(store().getQuestions());
		qm.putQuestions(qm.getQuestions());
		assertEquals(8, qm.getQuestions().size());
	}

	@Test
	public void aTappedStarRatesItsOwnRow() {
		Context app = RuntimeEnvironment.getApplication();
		TableViewCell[] cells = new TableViewCell[2];
		View[] rows = new View[2];
		for (int i = 0; i < 2; i++) {
			// Both cells are built from identical rating data with a value of "0".
			cells[i] = TableViewCell.create(new TableViewCellData("rating", "", "", "0", null, "", "", app, null, TranslationManager.getInstance(app)));
			rows[i] = LayoutInflater.from(app).inflate(cells[i].getResourceId(), null);
			// Each row is bound to its own cell with its position, 0 or 1, out of 2.
			cells[i].init(rows[i], i, 2);
		}
		rows[0].findViewById(R.id.list_item_rating_star4_imageView).performClick();
		// Only the tapped row's cell takes the value 4; the other stays "0".
		assertEquals("4 0", ((TableViewCellData) cells[0].getData()).getValue() + " " + ((TableViewCellData) cells[1].getData()).getValue());
	}
}
