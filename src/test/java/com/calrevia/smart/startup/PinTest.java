/*
 * Tests the PIN lock. It covers the login screen at start and after a return from background, and
 * the master PIN taken from the end of the remembered device's serial. It also covers setting,
 * changing, cancelling and clearing the PIN from the settings list. Each test prepares the stored
 * setting and PIN, starts the app and follows the intents it starts, with
 * clearNextStartedActivities called before a step whose started screen is checked next. Private
 * fields of SmartApplication and SettingsActivity are read by reflection to run the background
 * timer and to find the PIN row.
 */
package com.calrevia.smart.startup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.DataManager.SysParamKey;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartApplication;
import com.calrevia.smart.UserAppTest;
import com.calrevia.smart.device.Device;
import com.calrevia.smart.device.DeviceManager;
import com.calrevia.smart.settings.EditPinCodeActivity;
import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsActivity;
import com.calrevia.smart.settings.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PinTest extends UserAppTest {

	private void enter(Activity screen, int field, String pin) {
		((EditText) screen.findViewById(field)).setText(pin);
	}

	/**
	 * Types the PIN and presses the login button; a wrong PIN leaves the screen open with its
	 * field emptied.
	 */
	private void login(Activity login, String pin) {
		enter(login, R.id.activity_login_edittext, pin);
		login.findViewById(R.id.activity_login_button).performClick();
	}

	@Test
	public void pinGuardsTheStartAndTheReturnFromBackground() throws Exception {
		// The pincode setting on and PIN 1234 stored make the start go to LoginActivity.
		setting(SettingsManager.SettingKey.pincode, "1");
		dm().writeSysParam(SysParamKey.pinCodeValue, "1234");
		// The remembered device, whose serial ends in 5678.
		DeviceManager.getInstance(app()).writeDevice(new Device("ECU0005678", "ECU"));
		Intent start = start();
		assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
		Activity login = open(start);

		login(login, "9999");
		assertEquals("", ((EditText) login.findViewById(R.id.activity_login_edittext)).getText().toString());
		// Back on the login screen neither closes it nor starts another screen.
		login.onBackPressed();
		assertFalse(login.isFinishing());
		assertNull(nextScreen());

		login.findViewById(R.id.activity_login_forgotyourpincode_textView).performClick();
		Activity popup = open(nextScreen());
		assertEquals(PopupActivity.class, popup.getClass());
		assertEquals(app().getString(R.string.forgotpincodetip), popup.getTitle());
		assertEquals(app().getString(R.string.forgotpincodetext), ((TextView) popup.findViewById(R.id.activity_popup_textView)).getText().toString());
		// This popup shows only its first button.
		assertEquals(View.GONE, popup.findViewById(R.id.activity_popup_button2).getVisibility());

		// The end of the remembered device's serial is the master PIN, a shorter tail of it none
		login(login, "78");
		assertFalse(login.isFinishing());
		login(login, "5678");
		assertTrue(login.isFinishing());
		Intent menuIntent = nextScreen();
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup();
		// Cleared so the following nextScreen checks see only screens started after the menu is
		// up.
		shadowOf(app()).clearNextStartedActivities();

		// A pause and resume before the background timer has run starts no login.
		menu.pause().resume();
		assertNull(nextScreen());
		menu.pause();
		// Runs the application's background timer task directly instead of waiting; the next
		// resume then asks for the PIN again.
		Field timer = SmartApplication.class.getDeclaredField("activityTransitionTimerTask");
		timer.setAccessible(true);
		((TimerTask) timer.get(app())).run(); // the 30 s in the background are over
		menu.resume();
		Intent relogin = nextScreen();
		assertTrue(relogin.getBooleanExtra("DoRelogin", false));
		login = open(relogin);
		login(login, "1234");
		assertTrue(login.isFinishing());
		// After the right PIN the relogin screen finishes without starting another screen.
		assertNull(nextScreen());
	}

	@Test
	public void pinIsSetAndChangedFromTheSettings() throws Exception {
		SettingsActivity settings = openSettings();
		int row = pinRow(settings);

		// No PIN yet: entered twice, a mismatch refused
		settings.onCheckedChange(row, true);
		Intent editIntent = nextScreen();
		Activity edit = open(editIntent);
		// With no PIN stored, the old PIN field is hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.activity_edit_pin_code_old_pin_code_edittext).getVisibility());
		setPin(edit, "", "1111", "2222");
		assertFalse(edit.isFinishing());
		// Matching entries finish the editor and start a popup.
		setPin(edit, "", "1111", "1111");
		assertTrue(edit.isFinishing());
		assertEquals(PopupActivity.class.getName(), nextScreen().getComponent().getClassName());
		// The edit request answered with RESULT_OK turns the pincode setting on.
		shadowOf(settings).receiveResult(editIntent, Activity.RESULT_OK, new Intent());
		assertEquals("1", SettingsManager.getInstance(app()).getSetting("pincode").getValue());

		// Changing it takes the old one
		settings.onCheckedChange(row, false);
		// The PIN 1111 stays stored while the switch is off, so the editor now checks the old PIN:
		// 2222 is refused and 1111 accepted.
		settings.onCheckedChange(row, true);
		editIntent = nextScreen();
		edit = open(editIntent);
		setPin(edit, "2222", "3333", "3333");
		assertFalse(edit.isFinishing());
		setPin(edit, "1111", "3333", "3333");
		assertTrue(edit.isFinishing());
		shadowOf(settings).receiveResult(editIntent, Activity.RESULT_OK, new Intent());

		shadowOf(app()).clearNextStartedActivities();
		// Only the new PIN 3333 gets past the login to the main menu.
		Activity login = open(start());
		login(login, "1111");
		assertFalse(login.isFinishing());
		login(login, "3333");
		assertEquals(MainMenuActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void pinScreenLeftThroughTheUpArrowLeavesTheSwitchOff() throws Exception {
		SettingsActivity settings = openSettings();
		settings.onCheckedChange(pinRow(settings), true);
		Intent editIntent = nextScreen();
		Activity edit = open(editIntent);
		ActionBar bar = edit.getActionBar();
		assertTrue(bar.isShowing());
		// The action bar shows the up arrow, which is then pressed through the home menu item.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		// A cancelled edit leaves the switch off and no PIN stored.
		shadowOf(settings).receiveResult(editIntent, Activity.RESULT_CANCELED, null);
		assertEquals("0", SettingsManager.getInstance(app()).getSetting("pincode").getValue());
		assertEquals("", dm().readSysParam(SysParamKey.pinCodeValue));
	}

	@Test
	public void pinChangedToEmptyTurnsThePinOff() throws Exception {
		// A PIN was set, then the switch turned off: the PIN is still stored
		dm().writeSysParam(SysParamKey.pinCodeValue, "1234");
		SettingsActivity settings = openSettings();
		settings.onCheckedChange(pinRow(settings), true);
		Intent editIntent = nextScreen();
		Activity edit = open(editIntent);
		// The old PIN 1234 with an empty new PIN, entered twice, clears the PIN.
		setPin(edit, "1234", "", "");
		assertTrue(edit.isFinishing());
		shadowOf(settings).receiveResult(editIntent, Activity.RESULT_OK, new Intent());
		assertEquals("", dm().readSysParam(SysParamKey.pinCodeValue));
		assertEquals("0", SettingsManager.getInstance(app()).getSetting("pincode").getValue());

		shadowOf(app()).clearNextStartedActivities();
		// With no PIN, the start goes straight to the main menu.
		assertEquals(MainMenuActivity.class.getName(), start().getComponent().getClassName());
	}

	private SettingsActivity openSettings() throws Exception {
		// Clears the screens started so far, so nextScreen returns the settings screen opened from
		// row 5 of the main menu list.
		MainMenuActivity menu = (MainMenuActivity) open(start());
		shadowOf(app()).clearNextStartedActivities();
		ListView list = menu.findViewById(R.id.main_menu_listView);
		list.performItemClick(null, 5, 0);
		return (SettingsActivity) open(nextScreen());
	}

	private int pinRow(SettingsActivity settings) throws Exception {
		// Reads the private settings list of SettingsActivity; the row numbers passed to
		// onCheckedChange are indexes into it.
		Field shown = SettingsActivity.class.getDeclaredField("settings");
		shown.setAccessible(true);
		// Counts up to the first entry whose text is "pincode"; with none, List.get throws
		// IndexOutOfBoundsException.
		int row = 0;
		while (!((List<Setting>) shown.get(settings)).get(row).getText().equals("pincode")) row++;
		return row;
	}

	/**
	 * Fills the old, new and repeated PIN fields, then confirms; pass "" for the old PIN when none
	 * is stored.
	 */
	private void setPin(Activity edit, String old, String pin, String again) {
		enter(edit, R.id.activity_edit_pin_code_old_pin_code_edittext, old);
		enter(edit, R.id.activity_edit_pin_code_new_pin_code_edittext, pin);
		enter(edit, R.id.activity_edit_pin_code_new_repeated_pin_code_edittext, again);
		edit.findViewById(R.id.activity_edit_pin_code_confirm_button).performClick();
	}
}
