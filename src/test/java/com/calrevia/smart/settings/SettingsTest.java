/*
 * Drives the settings screens through Robolectric. The first test runs a full first start up to
 * the settings list, then edits rows there. The other tests open the multi-choice, date and text
 * editors on their own from intents with extras. The first test keeps the list's ListView and
 * TranslationManager in fields so row, shown and edit can find rows by their translated label. It
 * also keeps the last request intent so done can return the editor's result to the settings screen
 * for that same request.
 */
package com.calrevia.smart.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.EditTextActivity;
import com.calrevia.smart.MultiChoiceActivity;
import com.calrevia.smart.PickDateAndTimeActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
	/**
	 * tm and lv are set in the first test once the settings screen is open; row, shown and edit
	 * need both.
	 */
	private TranslationManager tm;
	private ListView lv;
	/**
	 * The intent that edit last opened; done answers this request, so each done must follow its
	 * own edit.
	 */
	private Intent request;

	/**
	 * Builds each adapter row's view and compares its label with the translated setting name, so
	 * the match follows the current language; gives -1 when no row matches.
	 */
	private int row(String setting) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			TextView label = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.list_item_multichoice_text);
			if (label != null && label.getText().toString().equals(tm.getString(setting)))
				return i;
		}
		return -1;
	}

	/**
	 * Reads the value column of the setting's row, which is the stored value as the list turns it
	 * into text.
	 */
	private String shown(String setting) {
		return ((TextView) lv.getAdapter().getView(row(setting), null, lv).findViewById(R.id.list_item_multichoice_value)).getText().toString();
	}

	/** Taps the setting's row, returns the screen it opens. */
	private Activity edit(String setting) throws Exception {
		lv.performItemClick(null, row(setting), 0);
		request = nextScreen();
		return open(request);
	}

	/**
	 * Hands the editor's result code and intent to the settings screen as the answer to request,
	 * which is how the settings screen receives the new value.
	 */
	private void done(Activity settings, Activity editor) {
		shadowOf(settings).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void multiChoiceAndTextAreStoredAndMandatoryOnesAskedForOnStart() throws Exception {
		startApp();
		// The first-time screen's start button and the positive button of the dialog that follows
		// lead on, and the fourth screen opened is asserted to be the settings screen.
		open(nextScreen()).findViewById(R.id.startup_first_time_start_button).performClick();
		open(nextScreen());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		open(nextScreen());
		Activity settings = open(nextScreen());
		assertEquals(SettingsActivity.class, settings.getClass());
		tm = TranslationManager.getInstance(settings);
		lv = (ListView) settings.findViewById(R.id.settings_listView);

		Activity choice = edit("gender");
		((MultiChoiceActivity) choice).onClick("radio", null, 2, R.id.list_item_radio_radio, -1);
		// Index 2 was picked just above; after confirming, the test expects it stored as "2" and
		// shown as the gender_female text.
		choice.findViewById(R.id.multichoice_btnConfirm).performClick();
		done(settings, choice);
		Activity text = edit("username");
		((EditText) text.findViewById(R.id.activity_edit_text_value)).setText("Anna");
		text.findViewById(R.id.edittext_btnConfirm).performClick();
		done(settings, text);

		SettingsManager sm = SettingsManager.getInstance(settings);
		// Reloads the settings so the asserts check what was stored, not only what the screen
		// holds.
		sm.init(settings);
		assertEquals("2", sm.getSetting("gender").getValue());
		assertEquals("Anna", sm.getSetting("username").getValue());
		assertEquals(tm.getString("gender_female"), shown("gender"));
		assertEquals("Anna", shown("username"));

		// The date of birth is still empty
		startApp();
		open(nextScreen());
		// Only gender and username were filled in, so the start still leads to the settings
		// screen.
		assertEquals(SettingsActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void multiChoiceKeepsTheChosenOptionWhenRecreated() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiChoiceActivity.class).putExtra("count", 3)
				.putExtra("option0", "notselected").putExtra("option1", "gender_male").putExtra("subform2", "diagnosis")
				.putExtra("subform2_option0", "diagnosis_sci").putExtra("subform2_option1", "diagnosis_ms");
		ActivityController<MultiChoiceActivity> choice = Robolectric.buildActivity(MultiChoiceActivity.class, intent).setup();
		choice.get().onClick("radio", null, 1, R.id.list_item_radio_radio, -1);
		// Recreating the activity checks that the picked row survives into the new instance.
		choice.recreate();
		ListView list = (ListView) choice.get().findViewById(R.id.multichoice_listView);
		assertTrue(((RadioButton) list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_radio_radio)).isChecked());

		// Picks on row 1 again with 2 as the last argument; this choice must survive a second
		// recreation and reach the confirm.
		choice.get().onClick("radio", null, 1, R.id.list_item_radio_radio, 2);
		choice.recreate();
		choice.get().findViewById(R.id.multichoice_btnConfirm).performClick();
		// The confirm puts the choice into the "selection" int extra; 0 would come back only if
		// that extra were absent.
		assertEquals(5, shadowOf(choice.get()).getResultIntent().getIntExtra("selection", 0));
	}

	@Test
	public void dateAfter2038IsReturnedAsPicked() throws Exception {
		// 2240611200 is above 2147483647, the largest signed 32-bit value, so any step that held
		// these seconds in an int would change them.
		long time = 2240611200L; // 2041-01-01
		Activity pick = open(new Intent(RuntimeEnvironment.getApplication(), PickDateAndTimeActivity.class).putExtra("time", time));
		pick.findViewById(R.id.activity_pick_date_and_time_confirm_button).performClick();
		assertEquals(time, shadowOf(pick).getResultIntent().getLongExtra("time", 0));
	}

	@Test
	public void numberIsRangeCheckedAsItWillRead() throws Exception {
		// A height field limited to 50..250 that starts with "200".
		EditText value = (EditText) open(new Intent(RuntimeEnvironment.getApplication(), EditTextActivity.class).putExtra("text", "200")
				.putExtra("hint", "enterheightincm").putExtra("inputStr", "number").putExtra("min", 50).putExtra("max", 250))
				.findViewById(R.id.activity_edit_text_value);
		// A lone "1", below 50, is still accepted, so a value under the minimum passes while
		// typing.
		value.getText().replace(0, 3, "1"); // "200" overtyped
		assertEquals("1", value.getText().toString());
		value.setText("20");
		// Inserting "3" in front would make "320", above 250, so the edit is refused and "20"
		// remains: the check is made on the text as it would read after the change.
		value.getText().insert(0, "3");
		assertEquals("20", value.getText().toString());
	}
}
