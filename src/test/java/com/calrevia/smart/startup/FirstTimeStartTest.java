/*
 * Tests the first-time screen's two choices. Demo opens the demo database and goes to the main
 * menu. The real start switches to the normal database, clears the demo flag and passes the dialog
 * before the main menu. Which database is open is read from the file name of its path.
 */
package com.calrevia.smart.startup;

import android.app.Activity;
import android.app.AlertDialog;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.events.EventsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FirstTimeStartTest extends AppTest {

	private String next() {
		return nextScreen().getComponent().getClassName();
	}

	private String dbName() {
		DataManager dm = DataManager.getInstance(RuntimeEnvironment.getApplication());
		// Only the file name is kept, so it can be compared with DEMO_DB_NAME or DB_NAME.
		return new java.io.File(dm.getDbHelper().getDb().getPath()).getName();
	}

	@Test
	public void stayInDemoThenStartForReal() throws Exception {
		startApp();
		Activity first = open(nextScreen());
		first.findViewById(R.id.startup_first_time_demo_button).performClick();
		assertEquals(MainMenuActivity.class.getName(), next());
		assertEquals(DataManager.DEMO_DB_NAME, dbName());

		// Still in demo mode on the next start
		startApp();
		// Choosing demo does not end the first run, so the first-time screen appears again on this
		// start.
		first = open(nextScreen());
		first.findViewById(R.id.startup_first_time_start_button).performClick();
		assertEquals(DataManager.DB_NAME, dbName());
		assertFalse(DataManager.getInstance(first).readSysParamAsBoolean(DataManager.SysParamKey.demo));
		open(nextScreen());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that accepting the dialog posted to the main looper, which is what starts
		// the main menu.
		ShadowLooper.idleMainLooper();
		assertEquals(MainMenuActivity.class.getName(), next());
	}

	@Test
	public void demoAfterAnUnfinishedFirstRunHasTheAssetsIrrigations() throws Exception {
		// The first run is left on the first-time screen without a choice
		startApp();
		open(nextScreen());
		// freshProcess is called while no choice has been made on the first-time screen.
		freshProcess();

		startApp();
		Activity first = open(nextScreen());
		first.findViewById(R.id.startup_first_time_demo_button).performClick();
		assertEquals(MainMenuActivity.class.getName(), next());
		assertEquals(DataManager.DEMO_DB_NAME, dbName());
		EventsManager em = EventsManager.getInstance(first);
		em.readEvents();
		// A nonzero count shows that the demo database came with events even after the unfinished
		// first run.
		assertTrue(em.getNbrOfEvents() > 0);
	}
}
