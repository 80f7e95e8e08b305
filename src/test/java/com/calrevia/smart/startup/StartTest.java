/*
 * Tests where each start leads. The first run writes its flags and shows the first-time screen.
 * Once demo is off, the terms dialog comes before the main menu. Rejecting the terms twice quits.
 * Each startApp reads the flags that earlier steps wrote in DataManager.
 */
package com.calrevia.smart.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.DataManager.SysParamKey;
import com.calrevia.smart.MainMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

	private DataManager dm() {
		return DataManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstRunGoesToFirstTimeScreenThenTermsThenMainMenu() throws Exception {
		startApp();
		assertEquals(StartupForTheFirstTimeActivity.class.getName(), nextScreen().getComponent().getClassName());
		// The first run writes startedPreviously and demo as true.
		assertTrue(dm().readSysParamAsBoolean(SysParamKey.startedPreviously));
		assertTrue(dm().readSysParamAsBoolean(SysParamKey.demo));
		// "0" is the default for a missing date, so a nonzero value shows that each of the three
		// reminder dates was written.
		for (SysParamKey date : new SysParamKey[] { SysParamKey.lastBowelReminderDate, SysParamKey.lastReportReminderDate, SysParamKey.lastTaiReminderDate })
			assertNotEquals(0L, Long.parseLong(dm().readSysParam(date, "0")));

		// With demo off, the next start shows the terms dialog.
		dm().writeSysParam(SysParamKey.demo, false);
		startApp();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the button run, so the main menu is started.
		ShadowLooper.idleMainLooper();
		assertEquals(MainMenuActivity.class.getName(), nextScreen().getComponent().getClassName());

		// Once accepted, the terms are not asked for again.
		startApp();
		assertEquals(MainMenuActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void rejectingChangedTermsTwiceQuits() throws Exception {
		// Marked as started before, so this start shows the terms dialog rather than the
		// first-time screen.
		dm().writeSysParam(SysParamKey.startedPreviously, true);
		Activity splash = startApp();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		// The first rejection keeps both the dialog and the splash screen open.
		terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(terms.isShowing());
		assertFalse(splash.isFinishing());
		// The second rejection closes the dialog and finishes the splash screen without starting
		// another screen.
		terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(terms.isShowing());
		assertTrue(splash.isFinishing());
		assertEquals(null, nextScreen());
	}
}
