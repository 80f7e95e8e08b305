/*
 * Shows a splash layout and applies version changes, then after a half-second delay initializes
 * the data, settings and events managers and decides where to go next. A first launch seeds
 * reminder dates and flags, turns on demo mode and copies the demo database from assets. Demo mode
 * leads to the first-time startup screen. Otherwise the stored accepted terms are compared with
 * the bundled English text, and a mismatch shows a two-step accept/reject dialog before routing.
 * Routing picks the login screen when the pincode setting is "1", else the main menu, and each
 * switch finishes this activity without animation.
 */
package com.calrevia.smart.startup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.calrevia.smart.AnalyticsManager;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.Debug;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.VersionChangeManager;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.util.Date;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class SplashActivity extends SmartActivity {
	private final String CLASS_NAME = getClass().getSimpleName();

	/**
	 * True while the terms dialog awaits a first answer; a rejection sets it false so the dialog
	 * shows the must-accept notice, and the next press either quits or restores the terms.
	 */
	private boolean waiting_terms_to_be_accepted;
	/**
	 * Static, so once set by a first launch it stays true for the rest of the process; exposed to
	 * this package through getFirstRun.
	 */
	private static boolean firstRun = false;

	private DataManager dm = null;
	private SettingsManager sm = null;
	private EventsManager em = null;
	private TranslationManager tm = null;

	static boolean getFirstRun() {
		return firstRun;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Runs synchronously here, ahead of the delayed task that fetches and initializes the
		// managers.
		VersionChangeManager.applyVersionChanges(this);
		
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.hide();
		}

		// The handler is bound to the main thread's looper, so the runnable, including any dialog
		// it shows, runs on the UI thread 500 ms after onCreate.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				Context context = getBaseContext();

				dm = DataManager.getInstance(context);
				sm = SettingsManager.getInstance(context);
				em = EventsManager.getInstance(context);
				em.init(context);

				// If settings init returns false, nothing below runs and no activity is started,
				// leaving the splash on screen.
				if (sm.init(context)) {
					Boolean startedPreviously = dm.readSysParamAsBoolean(DataManager.SysParamKey.startedPreviously, false);
					
					Boolean demo = dm.readSysParamAsBoolean(DataManager.SysParamKey.demo, false);

					// The flag defaults to false when absent, so this block runs until it is
					// written below; all three reminder dates start from the same instant.
					if (!startedPreviously) {
						firstRun = true;
						long nowDate = Date.now();
						dm.writeSysParam(DataManager.SysParamKey.lastBowelReminderDate, nowDate);
						dm.writeSysParam(DataManager.SysParamKey.lastReportReminderDate, nowDate);
						dm.writeSysParam(DataManager.SysParamKey.lastTaiReminderDate, nowDate);

						dm.writeSysParam(DataManager.SysParamKey.startedPreviously, true);
						dm.writeSysParam(DataManager.SysParamKey.reminderFillPersonalInformation, true);
						Debug.Log(CLASS_NAME, "onCreate: nowDate=" + nowDate);
						
						demo = true;
						dm.writeSysParam(DataManager.SysParamKey.demo, demo);  // First time installing the app, so start in demo mode by default
						dm.getDbHelper().createDbFromAssets(DataManager.DEMO_DB_NAME);  // before a later start opens (and creates) it empty
					}

					// Stays null when the terms dialog is shown, so routing is deferred to that
					// dialog's accept button.
					Class<?> newActivity = null;
					if (demo) {
						newActivity = StartupForTheFirstTimeActivity.class;
					} else {
						// Updated terms are reviewed only outside demo mode.
						if (!reviewUpdatedTermsAndConditions()) {
							newActivity = chooseNextActivityBasedOnLogin();
						}
					}

					AnalyticsManager.getInstance(getBaseContext()).Track(AnalyticsManager.View.Start, AnalyticsManager.Action.Open);
					if (newActivity != null) {
						switchToActivity(newActivity);
					}
				}
			}
		};

		handler.postDelayed(r, 500);

	}

	/**
	 * Finishing right after startActivity removes the splash from the back stack; the no-animation
	 * flag and overridePendingTransition(0, 0) together suppress both the enter and exit
	 * transitions.
	 */
	private void switchToActivity(Class<?> newActivity) {
		Intent intent = new Intent(getBaseContext(), newActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		// Prevent animation
		overridePendingTransition(0, 0);
	}

	private Class<?> chooseNextActivityBasedOnLogin() {
		// Only the value "1", compared ignoring case, enables the login screen; e.g. "0" or "true"
		// route straight to the main menu.
		if (sm.getSetting(SettingsManager.SettingKey.pincode.toString()).getValue().equalsIgnoreCase("1")) {
			return LoginActivity.class;
		} else {
			return MainMenuActivity.class;
		}
	}

	/**
	 * Returns true only when the review dialog has been shown; false tells the caller to route
	 * immediately.
	 */
	private boolean reviewUpdatedTermsAndConditions() {
		String oldTerms = readLatestAcceptedTermsAndConditions(false);
		if (oldTerms == null) {
			Log.e(CLASS_NAME, "The latest accepted terms and conditions were null, this should not have been possible, is the database corrupted?");
			// A single space differs from any text read from the bundled file, since those are
			// empty or end in a newline, so a missing record always triggers the dialog.
			oldTerms = " ";
		}

		// Comparison uses the English file so it does not depend on device language; the locale
		// version is read only for display.
		final String currentTermsAndConditions = readTermsAndConditionsOnThisVersion(this, false);
		if (currentTermsAndConditions == null) {
			Log.e(CLASS_NAME, "The current terms and conditions were null, this should not have been possible, is the app including all necessary resources during compilation?" +
					"Since there are no available terms and conditions, the user won't be asked to comply with them");
			return false;
		}

		if (oldTerms.equals(currentTermsAndConditions)) {
			Log.d(CLASS_NAME, "Terms and conditions have been previously accepted!");
			return false;
		}

		if (tm == null) {
			tm = TranslationManager.getInstance(this);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(tm.getString(R.string.termsofusechanged));
		final String currentTermsAndConditionsToShow = readTermsAndConditionsOnThisVersion(this, true);
		// Both buttons get null listeners here and real ones after show(), because getButton only
		// returns them once the dialog exists. Setting a button's own listener stops a click from
		// dismissing the dialog, which the two-step reject relies on. Non-cancelable blocks back
		// and outside taps.
		alert.setMessage(currentTermsAndConditionsToShow).setPositiveButton(R.string.accept, null).setNegativeButton(R.string.cancel, null).setCancelable(false);
		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
		waiting_terms_to_be_accepted = true;
		View.OnClickListener listenerAcceptTermsAndConditions = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (waiting_terms_to_be_accepted) {
					alertDialog.cancel();
					// Stores the English text compared above, not the displayed locale text, so
					// the next launch's comparison matches.
					storeNewTermsAndConditions(currentTermsAndConditions);
					dm.writeSysParam(DataManager.SysParamKey.termsOfUseApproved, true);
					switchToActivity(chooseNextActivityBasedOnLogin());
				} else {
					// Pressing accept after one rejection restores the terms and rearms the flag,
					// so a further accept press is needed to proceed.
					waiting_terms_to_be_accepted = true;
					alertDialog.setMessage(currentTermsAndConditionsToShow);
				}
			}
		};

		View.OnClickListener listenerRejectTermsAndConditions = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (waiting_terms_to_be_accepted) {
					// The first reject swaps in the must-accept notice instead of closing the
					// dialog.
					alertDialog.setMessage(tm.getString(R.string.termsofusechangedmustaccept));
					waiting_terms_to_be_accepted = false;
				} else {
					alertDialog.cancel();
					finish(); // quit app if we reject again the terms and conditions
				}
			}
		};

		Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(listenerAcceptTermsAndConditions);
		b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		b.setOnClickListener(listenerRejectTermsAndConditions);
		return true;
	}

	/**
	 * Appends a new row rather than updating, so the newest row by id is what the next launch
	 * reads. Failures are only logged, so the user proceeds anyway and is asked again on the next
	 * launch.
	 */
	private void storeNewTermsAndConditions(String terms) {
		SQLiteDatabase db = dm.getDbHelper().getDb();
		try {
			ContentValues cv = new ContentValues();
			cv.put("terms", terms);
			cv.put("acceptance_date", System.currentTimeMillis());

			long rowid = dm.insert(db, "termsapproved", cv);
			if (rowid == -1) {
				Log.e(CLASS_NAME, "storeNewTermsAndConditions: insert failed");
			}
			Log.i(CLASS_NAME, "Insert success into database: " + db.getPath());
		} catch (SQLiteException e) {
			Log.e(CLASS_NAME, "storeNewTermsAndConditions: SQLiteException", e);
		}
	}

	/**
	 * Reads the bundled terms and conditions.
	 *
	 * @param context
	 *         context whose resources are read
	 * @param localeSpecific
	 *         true for the default locale's language, false for English
	 * @return
	 *         terms + conditions as a string if it could be read, otherwise null
	 */
	private String readTermsAndConditionsOnThisVersion(Context context, boolean localeSpecific) {
		// Builds a name such as "raw/disclaimer_fr" for a French locale; a lookup returning 0 (not
		// found) falls back to the English file.
		StringBuilder resName = new StringBuilder("raw/disclaimer_");
		if (localeSpecific) {
			resName.append(Locale.getDefault().getLanguage());
		} else {
			resName.append("en");
		}
		int resId = getResources().getIdentifier(resName.toString(), "txt", getPackageName());
		if (resId == 0) {
			resId = R.raw.disclaimer_en;
		}
		InputStream is = context.getResources().openRawResource(resId);
		InputStreamReader inputStreamReader = new InputStreamReader(is);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		StringBuilder text = new StringBuilder();
		try {
			String line;
			// readLine strips line terminators, so each line is re-terminated with '\n'; a file
			// with \r\n endings therefore reads the same as one with \n.
			while ((line = bufferedReader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			// A read error yields null, which the caller treats as having no terms; the finally
			// block still closes the reader and ignores close failures.
			return null;
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
			}
		}
		return text.toString();
	}

	/**
	 * Reads the most recently accepted terms and conditions from the database.
	 *
	 * @return
	 *         the accepted terms + conditions as a string if found, otherwise null
	 */
	private String readLatestAcceptedTermsAndConditions(boolean localeSpecific) {
		String latestAcceptedTermsAndConditions = null;
		java.util.Date latestAcceptedTermsAndConditionsDate = null;

		SQLiteDatabase db = dm.getDbHelper().getDb();

		try {
			// SELECT * FROM termsapproved ORDER BY id DESC LIMIT 1
			Cursor cursor = db.query("termsapproved", null, null, null, null, null, "id desc", "1");
			if (cursor == null) {
				if (Log.isLoggable(CLASS_NAME, Log.DEBUG)) {
					Log.d(CLASS_NAME, "No accepted terms found!");
				}
				return null;
			}

			if (cursor.moveToFirst()) {
				int acceptanceDateIndex = cursor.getColumnIndex("acceptance_date");
				// acceptance_date holds the epoch milliseconds written by
				// storeNewTermsAndConditions and is used only in the debug log below.
				latestAcceptedTermsAndConditionsDate = new java.util.Date(cursor.getLong(acceptanceDateIndex));
				int termsIndex = cursor.getColumnIndex("terms");
				latestAcceptedTermsAndConditions = cursor.getString(termsIndex);
			}

			cursor.close();
		} catch (SQLiteException e) {
			// A query error is logged and falls through to return null, the same as finding no
			// row.
			Log.e(CLASS_NAME, "storeNewTermsAndConditions: SQLiteException", e);
		}
		if (Log.isLoggable(CLASS_NAME, Log.DEBUG)) {
			Log.d(CLASS_NAME, "Found accepted terms from date: " + latestAcceptedTermsAndConditionsDate + ": " + latestAcceptedTermsAndConditions);
		}
		return latestAcceptedTermsAndConditions;
	}
}
