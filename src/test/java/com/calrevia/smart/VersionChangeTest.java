/*
 * Checks the app's startup version changes and the settings migration by writing rows straight
 * into the settings table and reading them back. Each version change must run on the first start
 * only and append its name to appliedVersionChanges.txt. An old numbered diagnosis must be
 * translated only when the stored settings version is missing, and only once.
 */
package com.calrevia.smart;

import android.content.ContentValues;
import android.database.Cursor;

import com.calrevia.smart.settings.SettingsManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class VersionChangeTest extends UserAppTest {

	/** A diagnosis stored under a name the current diagnosis scale no longer has. */
	private int retiredDiagnosis(boolean store) {
		// The row goes into the settings table directly, bypassing SettingsManager, so it looks
		// like a diagnosis left over from an older scale.
		ContentValues row = new ContentValues();
		row.put("key", "diagnosis-diagnosis_retired");
		row.put("value", "1");
		if (store) dm().insert(dm().getDbHelper().getDb(), "settings", row);
		// Counts rows with that key: 0 means a version change removed the row, 1 means it
		// survived.
		Cursor c = dm().query(dm().getDbHelper().getDb(), "settings", null, "key = ?", new String[] { row.getAsString("key") }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void eachVersionChangeIsAppliedOnce() throws Exception {
		File applied = new File(app().getFilesDir(), "appliedVersionChanges.txt");
		// On the first start, the diagnosis change deletes the retired row, and the file lists
		// both change names in the order they ran.
		retiredDiagnosis(true);
		start();
		assertEquals(0, retiredDiagnosis(false));
		assertEquals(Arrays.asList("recalculateNBDScores", "diagnosisExtendedUpgrade"), Files.readAllLines(applied.toPath()));

		// On the second start, the re-inserted row survives and the file still has two lines, so
		// neither change ran again.
		retiredDiagnosis(true);
		start();
		assertEquals(1, retiredDiagnosis(false));
		assertEquals(2, Files.readAllLines(applied.toPath()).size());
	}

	private String stored(String key) {
		Cursor c = dm().query(dm().getDbHelper().getDb(), "settings", null, "key = ?", new String[] { key }, null, null, null);
		// Returns null when no row has the key.
		String value = c.moveToFirst() ? c.getString(c.getColumnIndex("value")) : null;
		c.close();
		return value;
	}

	@Test
	public void anOldNumberedDiagnosisIsTranslatedOnceOnly() throws Exception {
		SettingsManager.getInstance(app()); // stores the settings version
		ContentValues row = new ContentValues();
		row.put("key", "diagnosis");
		row.put("value", "7");
		dm().insert(dm().getDbHelper().getDb(), "settings", row);
		// With a settings version already stored, init leaves the numbered value "7" as it is.
		dm().init(DataManager.DB_NAME);
		assertEquals("7", stored("diagnosis"));

		// Without settingsVersion, the next init treats the settings as old. Two inits in a row
		// must still give "1" and store version "1", so the translation ran once, not once per
		// init.
		dm().delete(dm().getDbHelper().getDb(), "settings", "key = ?", new String[] { "settingsVersion" });
		dm().init(DataManager.DB_NAME);
		dm().init(DataManager.DB_NAME);
		assertEquals("1", stored("diagnosis"));
		assertEquals("1", stored("settingsVersion"));
	}
}
