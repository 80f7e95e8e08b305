/*
 * Runs the app's main menu screen: a list of rows that each open another screen, plus the reminder
 * and report-sending flows started from here. Three index-aligned lists filled by initMenuOptions
 * supply each row's text, target activity and icon; the list adapter draws them, and a click
 * either starts the row's activity or, for the row with no activity, asks whether to send a
 * report. Each onResume writes the reminder settings into DataManager, pings TaiReminderService
 * over a local broadcast and starts it if no answer arrives within six seconds, then raises any
 * due reminder popups. Popups and the rating screen are started for a result, and onActivityResult
 * routes the answer by request code. A confirmed report is fetched as a PDF on a background task,
 * saved with two CSV exports and handed to an email chooser.
 */
package com.calrevia.smart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrevia.smart.bowel.BowelActivity;
import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.device.Device;
import com.calrevia.smart.device.SynchronizeActivity;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventsActivity;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.graphs.GraphsActivity;
import com.calrevia.smart.reports.ReportsManager;
import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsActivity;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.util.Convert;
import com.calrevia.smart.util.Time;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainMenuActivity extends SmartActivity {
	private final String			CLASS_NAME = getClass().getName();

    /**
     * Action of the local broadcasts this activity sends; sendMessage puts the question for
     * TaiReminderService under it.
     */
    public static final String 		BroadcastId = "MainMenuActivity";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; showPopup
     * treats noRequestCode as a plain startActivity, so no result comes back for it.
     */
    private final int 				noRequestCode 								= 0;
	private final int 				BowelEvaluationRequestCode 					= 1;
	private final int 				SendReportRequestCode 						= 2;
	private final int 				TaiRequestCode 								= 3;
	private final int 				RateLatestEventRequestCode 					= 4;
	private final int 				RateLatestEventFinishedRequestCode 			= 5;

	/**
	 * Read from JVM system properties, with built-in defaults; sendReport uses the debug address
	 * only when the username, with all whitespace removed, equals "debug" ignoring case, so "De
	 * bug" also selects it.
	 */
	private final String 			PdfReportGeneratorAddress					= System.getProperty("PdfReportGeneratorAddress", "https://reportgen.example/?key=YOUR_API_KEY");
	private final String 			PdfReportGeneratorDebugAddress				= System.getProperty("PdfReportGeneratorDebugAddress", "https://test.reportgen.example/?key=YOUR_API_KEY");

	// Gui variables
	private ArrayList<String> 		menuOptionTexts 							= new ArrayList<String>();
	/**
	 * Index-aligned with menuOptionTexts and menuOptionImages: position i of each list describes
	 * one row, and a null entry marks the row that opens the send-report dialog instead of an
	 * activity.
	 */
	private ArrayList<Class<?>> 	menuOptionActivities 						= new ArrayList<Class<?>>();
	private ArrayList<Integer> 		menuOptionImages 							= new ArrayList<Integer>();

	/**
	 * Base context, used to fetch the manager singletons and to build intents.
	 */
	private Context 				context										= null;
	private TranslationManager 		tm											= null;
	private DataManager 			dm											= null;
	private SettingsManager 		sm											= null;
	private EventsManager 			em											= null;
	private BowelManager 			bm											= null;
	private ReportsManager 			rm											= null;
	private ListView 				lv											= null;
	
    /**
     * Remembers the last clicked row so that a "no" answer to the rating popup can still open that
     * row from onActivityResult.
     */
    private int 					selectedPos 								= 0;

	/**
	 * Set to false just before each alive question, set to true by the receiver on an answer, and
	 * read by the timer's check; both the receiver and the check run on the main thread.
	 */
	private boolean 				taiReminderServiceIsRunning 				= false;
	private Timer 					taiReminderServiceChecker 					= null;
	/**
	 * Maps each frequency option key to a period in seconds; for example every2days is 60 * 60 *
	 * 24 * 2 = 172800.
	 */
	private HashMap<String, Integer> taiReminderFrequencyMap 					= new HashMap<String, Integer>();
	private MainMenuActivity.MainMenuBroadcastReceiver broadcastReceiver 		= new MainMenuActivity.MainMenuBroadcastReceiver();
	private ProgressDialog 			ringProgressDialog 							= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_menu);

		// Filled before onResume needs it to turn the frequency setting into seconds.
		initTaiReminderFrequencyMap();

		context = getBaseContext();
		tm = TranslationManager.getInstance(context);
		dm = DataManager.getInstance(context);
		sm = SettingsManager.getInstance(context);
		em = EventsManager.getInstance(context);
		bm = BowelManager.getInstance(context);
		rm = ReportsManager.getInstance(context);

		// Defaults are written first so that the isMandatorySet check further down sees a filled
		// settings store.
		sm.initDefaultSettings();
		initMenuOptions();

		MyActionBar.init(this, "", tm.getString(R.string.mainmenu));

		lv = (ListView) findViewById(R.id.main_menu_listView);
		// Resource id 0 is enough because getView inflates its own row layout and getCount reads
		// menuOptionTexts, not the adapter's own items.
		lv.setAdapter(new MyListAdapter(this, 0));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View element, int position, long id) {
				selectedPos = position;

				if (selectedPos >= 0 && selectedPos < menuOptionActivities.size()) {
					// The && chain reaches the rating check only for the Synchronize row; that
					// check shows the rating popup as a side effect and returns true, so the sync
					// screen is opened later from onActivityResult instead of here.
					boolean userShouldRateHisLatestEvent = menuOptionActivities.get(selectedPos) != null && menuOptionActivities.get(selectedPos).equals(SynchronizeActivity.class) && userWasAskedAboutRatingLatestEvent();
					if (!userShouldRateHisLatestEvent) {
						startMenuOptionActivity(selectedPos);
					}
				} else {
					Log.e(CLASS_NAME, "MyListAdapter, onItemClick: selectedPos=" + selectedPos);
				}
			}
		});

		// Finds the Settings row by its translated text, which initMenuOptions placed in
		// menuOptionTexts just above.
		if (!sm.isMandatorySet()) {
			startMenuOptionActivity(menuOptionTexts.indexOf(tm.getString(R.string.settings)));
		}

        AnalyticsManager
                .getInstance(getBaseContext())
                .Track(AnalyticsManager.View.MainMenu, AnalyticsManager.Action.Open);
	}

	@Override protected void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so answers from the service update the flag
		// only while this screen is in front.
		IntentFilter filter = new IntentFilter(TaiReminderService.BroadcastId);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

		// Converts the chosen frequency option into seconds through taiReminderFrequencyMap.
		int frequencyInSeconds = Reminder.getFrequencyInSeconds(sm, SettingsManager.SettingKey.taifrequency, taiReminderFrequencyMap);

        Setting taiReminder = sm.getSetting(SettingsManager.SettingKey.taireminder.toString());

		// Any stored value other than "1" counts as the reminder being off and writes a frequency
		// of 0; a missing setting keeps the computed frequency.
		if (taiReminder != null && !taiReminder.getValue().equalsIgnoreCase("1")) {
			frequencyInSeconds = 0;
        }

        dm.writeSysParam(DataManager.SysParamKey.taiReminderFrequencyInSeconds, frequencyInSeconds);

        Setting setting = sm.getSetting(SettingsManager.SettingKey.taitimeofday.toString());

        // The setting holds seconds since the epoch; an unparsable value leaves millis at 0, and
        // then nothing is written.
        if (setting != null) {
        	long millis = 0;

			try {
				millis = Long.valueOf(setting.getValue());
			} catch (Exception e) {
			}

        	if (millis > 0) {
				Date date = new Date(millis * 1000);
				Calendar calendar = Calendar.getInstance();

				calendar.setTime(date);

				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				String minutes = String.valueOf(calendar.get(Calendar.MINUTE));

				// Pads the minute so hour and minute join as HHMM: 07:05 becomes "7" + "05" =
				// "705", i.e. 705, while 07:50 gives 750; without padding 07:05 would give 75.
				if (minutes.length() == 1) minutes = "0" + minutes;

				int taiTimeOfDay = Time.secondsSinceMidnight(Convert.StringToInt(String.valueOf(hour) + minutes, 0));

				dm.writeSysParam(DataManager.SysParamKey.taiTimeOfDay, taiTimeOfDay);

				Debug.Log(CLASS_NAME, "onResume: setting.getValue()=" + setting.getValue() + ", taiTimeOfDay=" + taiTimeOfDay);
			}
        }

		// Starts the service when it has not answered within the wait
		checkTaiReminderServiceIsRunning();

 		// Both reminders can fire on the same resume; each opens its own popup, and its answer
 		// comes back through onActivityResult under its own request code.
 		if (bm.reminderActivated())
		{
			startShowReminderActivity(R.string.timeforbowelevaluation, BowelEvaluationRequestCode);
		}

		if (rm.reminderActivated())
		{
			startShowReminderActivity(R.string.timetosendreport, SendReportRequestCode);
		}

		// Rereads events so that the unrated count drawn by getView is current when the list is
		// refreshed below.
		em.readEvents();

		// Hands the device log file to the media scanner so that it is indexed by the system's
		// media store.
		scanFile(Environment.getExternalStorageDirectory() + File.separator + Device.getLogFilename());

		refreshListView();
	}

	@Override public void onStop() {
		super.onStop();

		// Copies both databases out only when debug mode and database backup are both turned on.
		if (Debug.IsTurnedOn && Debug.BackupDatabases) {
			try {
				copyDbToExternalStorage(DataManager.DB_NAME, DataManager.DB_NAME);
				copyDbToExternalStorage(DataManager.DEMO_DB_NAME, DataManager.DEMO_DB_NAME);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Cancels the pending six-second check so it cannot start the service after the screen has
        // left; onResume creates a new Timer each time.
        taiReminderServiceChecker.cancel(); // onResume asks again
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only selection 1 triggers a follow-up action; 0, which is also used when no data comes
		// back, counts as declining.
		Integer selection = 0;

		if (data != null) {
			selection = data.getIntExtra("selection", 0);
			if (selection == null) selection = 0;
		}

		switch(requestCode) {
			case noRequestCode: break;
			case BowelEvaluationRequestCode: {
				if (selection == 1) {
					Intent intent = new Intent(context, BowelActivity.class);
					intent.putExtra("parentTitle", tm.getString(R.string.mainmenu));
					intent.putExtra("title", tm.getString(R.string.bowelevaluationsurvey));
					intent.putExtra("action", BowelManager.addEvaluationAction);
					startActivity(intent);
				}
			} break;
			case SendReportRequestCode: {
				if (selection == 1) {
					sendReport();
				}
			} break;
			case TaiRequestCode: {
			} break;
			// Yes opens the rating screen for the latest event; no goes straight on to the row the
			// user clicked, which is the sync row.
			case RateLatestEventRequestCode: {
				if (selection == 1) {
					Event latestEvent = em.getEventByIndex(em.getIndexByLatestDate());
					EventsManager.startRating(context, this, latestEvent, RateLatestEventFinishedRequestCode,
							tm.getString(R.string.synchronize), tm.getString(R.string.ratethisevent));
				} else {
					startMenuOptionActivity(selectedPos);
				}
			} break;
			case RateLatestEventFinishedRequestCode: {
				// Index 0 is the Synchronize row in initMenuOptions, so after rating, the sync the
				// user first asked for continues.
				startMenuOptionActivity(0);
			} break;
		}
	}
    
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true; // No options menu items
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * A null activity class means the send-report row; the bowel evaluation row gets the survey
	 * title instead of its row text.
	 */
	private void startMenuOptionActivity(int selectedPos) {
		if (menuOptionActivities.get(selectedPos) == null) {
			sendReportDialog();
		} else {
			Intent intent = new Intent(context, menuOptionActivities.get(selectedPos));
			intent.putExtra("parentTitle", tm.getString(R.string.mainmenu));
			if (TextUtils.equals(menuOptionTexts.get(selectedPos), tm.getString(R.string.bowelevaluation))) {
				intent.putExtra("title", tm.getString(R.string.bowelevaluationsurvey));
			} else {
				intent.putExtra("title", menuOptionTexts.get(selectedPos));
			}
			startActivity(intent);
		}
	}

	/**
	 * Shows the last-chance rating popup when the latest event exists and its satisfaction rating
	 * is below 1, and returns true only when that popup was shown.
	 */
	private boolean userWasAskedAboutRatingLatestEvent() {
		int latestEventIndex = em.getIndexByLatestDate();
		Event latestEvent = em.getEventByIndex(latestEventIndex);
		boolean wasAsked = false;

		if (latestEvent != null && latestEvent.getRating().getSatisfactionRating() < 1) {
			wasAsked = true;
			String title   = tm.getString(R.string.lastchancetoratetitle);
			String message = tm.getString(R.string.lastchancetoratelatestirrigation);
			String option1 = tm.getString(R.string.yes);
			String option2 = tm.getString(R.string.no);
			showPopup(title, message, option1, option2, RateLatestEventRequestCode);
		}

		return wasAsked;
	}

	/**
	 * Packs the texts as extras for PopupActivity; with a real request code the chosen button
	 * comes back through onActivityResult.
	 */
	private void showPopup(String windowTitle, String textMessage, String button1Text, String button2Text, int requestCode) {
		Intent intent = new Intent(context, PopupActivity.class);

		intent.putExtra("title", windowTitle);
		intent.putExtra("text", textMessage);
		intent.putExtra("button1Text", button1Text);
		intent.putExtra("button2Text", button2Text);

		if (requestCode == noRequestCode) {
			startActivity(intent);
		} else {
			startActivityForResult(intent, requestCode);
		}
	}

	//
	// Gui methods
	//

	private void refreshListView() {
		// Forces getView to run again for the visible rows, so the badges are recomputed.
		lv.invalidateViews();
	}

	/**
	 * Each list is cleared and refilled in the same order, since a row's text, class and image
	 * must share an index; onActivityResult also relies on Synchronize being at index 0.
	 */
	private void initMenuOptions() {
		menuOptionTexts.clear();
		menuOptionTexts.add(tm.getString(R.string.synchronize));
		menuOptionTexts.add(tm.getString(R.string.irrigations));
		menuOptionTexts.add(tm.getString(R.string.graphs));
		menuOptionTexts.add(tm.getString(R.string.bowelevaluation));
		menuOptionTexts.add(tm.getString(R.string.sendreport));
		menuOptionTexts.add(tm.getString(R.string.settings));
		menuOptionTexts.add(tm.getString(R.string.help));
		menuOptionTexts.add(tm.getString(R.string.about));
		menuOptionActivities.clear();
		menuOptionActivities.add(SynchronizeActivity.class);
		menuOptionActivities.add(EventsActivity.class);
		menuOptionActivities.add(GraphsActivity.class);
		menuOptionActivities.add(BowelActivity.class);
		menuOptionActivities.add(null);
		menuOptionActivities.add(SettingsActivity.class);
		menuOptionActivities.add(HelpWebActivity.class);
		menuOptionActivities.add(AboutActivity.class);
		menuOptionImages.clear();
		menuOptionImages.add(R.drawable.synchronize_main_menu);
		menuOptionImages.add(R.drawable.irrigations_main_menu);
		menuOptionImages.add(R.drawable.graphs_main_menu);
		menuOptionImages.add(R.drawable.bowel_main_menu);
		menuOptionImages.add(R.drawable.sendreport_main_menu);
		menuOptionImages.add(R.drawable.settings_main_menu);
		menuOptionImages.add(R.drawable.help_main_menu);
		menuOptionImages.add(R.drawable.about_main_menu);
	}

	/**
	 * Draws one menu row per entry in menuOptionTexts, with a badge on the bowel and irrigations
	 * rows.
	 */
	private class MyListAdapter extends ArrayAdapter<String> {
		public MyListAdapter(Context context, int resId) {
			super(context, resId);
		}

		@Override public int getCount() {
			return menuOptionTexts.size();
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_main_menu, parent, false);
			}

			TextView listItemTextView = (TextView) convertView.findViewById(R.id.main_menu_textView);
			ImageView listItemImageView = (ImageView) convertView.findViewById(R.id.main_menu_imageView);
			TextView listItemNotificationTextView = (TextView) convertView.findViewById(R.id.main_menu_notification_textView);

			// Out-of-range positions are only logged, and the view is returned unfilled.
			if (position >= 0 && position < getCount()) {
		    	listItemTextView.setText(menuOptionTexts.get(position));
		    	listItemImageView.setImageDrawable(getResources().getDrawable(menuOptionImages.get(position)));

		    	// Matches rows by image id rather than by translated text, so the badge logic
		    	// holds in any language.
		    	switch (menuOptionImages.get(position)) {
					case R.drawable.bowel_main_menu: {

						// The bowel row shows a large "!" while DataManager's bowel reminder flag
						// is set, and hides the badge otherwise.
						boolean isActive = dm.readSysParamAsBoolean(DataManager.SysParamKey.bowelReminderActive);
						if (isActive) {
							listItemNotificationTextView.setTextSize(24);
							listItemNotificationTextView.setText("!");
							listItemNotificationTextView.setVisibility(View.VISIBLE);
						} else {
							listItemNotificationTextView.setVisibility(View.INVISIBLE);
						}

						refreshListView();

					} break;
					case R.drawable.irrigations_main_menu: {

						// The irrigations row shows the count of unrated events, e.g. 3 shows "3";
						// a count of 0 hides the badge.
						Integer number = em.getNumberOfUnratedEvents();
						if (number > 0) {
							listItemNotificationTextView.setText(number.toString());
							listItemNotificationTextView.setVisibility(View.VISIBLE);
						} else {
							listItemNotificationTextView.setVisibility(View.INVISIBLE);
						}

						refreshListView();

					} break;
				}
	    	} else {
		    	Log.e(CLASS_NAME, "getView: position=" + position + ", count=" + getCount());
	    	}

		    return(convertView);
		}
	}

    /**
     * Listens for TaiReminderService broadcasts while registered.
     */
    public class MainMenuBroadcastReceiver extends BroadcastReceiver {
    	@Override public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Only AliveAnswer is acted on; any other message is ignored, and the flag is never
            // set back to false here.
            int message = bundle.getInt(TaiReminderService.MESSAGE);
            if (message == TaiReminderService.AliveAnswer) {
            	taiReminderServiceIsRunning = true;
            	Debug.Log(CLASS_NAME, "onReceive: taiReminderServiceIsRunning!!!");
            }
        }
    }

    /**
     * Values are seconds: 86400 for one day, 172800 for two, 259200 for three and 604800 for a
     * week.
     */
    private void initTaiReminderFrequencyMap() {
    	taiReminderFrequencyMap.clear();
    	taiReminderFrequencyMap.put("taifrequency_everyday", 	60 * 60 * 24);
    	taiReminderFrequencyMap.put("taifrequency_every2days", 	60 * 60 * 24 * 2);
    	taiReminderFrequencyMap.put("taifrequency_every3days", 	60 * 60 * 24 * 3);
    	taiReminderFrequencyMap.put("taifrequency_onceaweek", 	60 * 60 * 24 * 7);
    }

    /**
     * Posts a local broadcast under this activity's BroadcastId action, with the message stored
     * under TaiReminderService.MESSAGE.
     */
    private void sendMessage(int message) {
        Intent intent = new Intent(BroadcastId);
        intent.putExtra(TaiReminderService.MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

	/**
	 * Asks the service whether it runs; the answer arrives on the main thread, so it is checked
	 * when the wait has passed, and the service is started if none came.
	 */
	private void checkTaiReminderServiceIsRunning() {
		// Cleared first so that an answer received on an earlier resume cannot stop the service
		// from being started now.
		taiReminderServiceIsRunning = false;

		sendMessage(TaiReminderService.AliveQuestion);

		// Waits 6000 ms; the timer thread hands the check to the UI thread, where the receiver
		// also writes the flag.
		taiReminderServiceChecker = new Timer();
		taiReminderServiceChecker.schedule(new TimerTask() {
			@Override public void run() {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						if (!taiReminderServiceIsRunning) startTaiReminderService();
					}
				});
			}
			}, 6000);
	}

	private void startTaiReminderService() {
		startService(new Intent(this, TaiReminderService.class));
	}

	/**
	 * Reminder popup with Proceed and Cancel buttons, started for a result under the given request
	 * code.
	 */
	private void startShowReminderActivity(int textId, int requestCode) {
		Intent intent = new Intent(context, PopupActivity.class);
		String message = tm.getString(textId);
		intent.putExtra("title", "");
		intent.putExtra("text", message);
		intent.putExtra("button1Text", tm.getString(R.string.proceed));
		intent.putExtra("button2Text", tm.getString(R.string.cancel));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Shows a non-cancelable progress dialog that onPostExecute dismisses, or that is dismissed at
	 * once when no JSON report can be built; the return value is always false.
	 */
	private boolean sendReport() {
		// Show an activity indicator of some sort
		ringProgressDialog = ProgressDialog.show(this, "", tm.getString(R.string.loading), true);
		ringProgressDialog.setCancelable(false);

		// Get the current report
		String json = rm.createJsonReport();
		if (json != null) {
			// Send a request to the PDF report generator via an AsyncTask
			boolean debugMode = getUsername().replaceAll("\\s+", "").equalsIgnoreCase("debug");
			// Runs on the thread pool; params[0] is the generator address and params[1] is the
			// JSON body.
			new SendReportAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, debugMode ? PdfReportGeneratorDebugAddress : PdfReportGeneratorAddress, json);
		} else {
			ringProgressDialog.dismiss();
		}

		return false;
	}

	/**
	 * Returns the default recipient setting, or an empty string when that setting is missing.
	 */
	private String getRecipientAddress() {
		String recipientAddress = "";

		Setting setting = sm.getSetting(SettingsManager.SettingKey.defaultrecipient.toString());

		if (setting != null) {
			recipientAddress = setting.getValue();
		}

		return recipientAddress;
	}

	/**
	 * Returns the username setting, or an empty string when the setting or its value is null, so
	 * callers can call string methods on the result.
	 */
	private String getUsername() {
		String username = "";

		Setting setting = sm.getSetting(SettingsManager.SettingKey.username.toString());

		if (setting != null && setting.getValue() != null) {
			username = setting.getValue();
		}

		return username;
	}

	/**
	 * Appends the extension to the report manager's filename, e.g. "name" and "pdf" give
	 * "name.pdf"; the file is passed to the media scanner only if it already exists and is
	 * readable.
	 */
	private String getReportFilename(String extension) {
		String filename = String.format("%s.%s", rm.getFilename(), extension);
		File file = new File(filename);
		if (file.exists() && file.canRead()) {
			scanFile(filename);
		}
		return filename;
	}

	/**
	 * Asks the media scanner to index one path; the callback only logs the path and the resulting
	 * URI.
	 */
	private void scanFile(String filename) {
		MediaScannerConnection.scanFile(this, new String[]{filename}, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override public void onScanCompleted(String path, Uri uri) {
				Log.i("ExternalStorage", "Scanned " + path + ":");
				Log.i("ExternalStorage", "-> uri=" + uri);
			}
		});
	}

	/**
	 * Shares every file as a content URI from the app's FileProvider authority in an
	 * ACTION_SEND_MULTIPLE chooser; any exception, such as a file outside the provider's
	 * configured paths, is printed and makes the result false.
	 */
	private boolean sendEmail(String recipientAddress, String emailSubject, String emailMessageBox, String intentWindowTitle, String filenames[]) {
		boolean result = false;

		try {
			Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientAddress});
			email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			email.putExtra(Intent.EXTRA_TEXT, emailMessageBox);

			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String filename : filenames) {
				File attachment = new File(filename);
				Uri uri = FileProvider.getUriForFile(context, "com.calrevia.smart.fileprovider", attachment);
				uris.add(uri);
			}

			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			startActivity(Intent.createChooser(email, intentWindowTitle));

			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	// Copies a database file to external storage for debugging
	public void copyDbToExternalStorage(String dbName, String fileName) throws IOException {
		File sd = Environment.getExternalStorageDirectory();
		File data = getApplicationContext().getDatabasePath(dbName);

		// Copies nothing when external storage is not writable or the database file does not
		// exist; transferFrom copies the whole source from position 0.
		if (sd.canWrite()) {
			File backupDB = new File(sd, fileName);
			if (data.exists()) {
				FileInputStream fis = new FileInputStream(data);
				FileOutputStream fos = new FileOutputStream(backupDB);
				FileChannel src = fis.getChannel();
				FileChannel dst = fos.getChannel();

				dst.transferFrom(src, 0, src.size());

				fis.close();
				fos.close();

				src.close();
				dst.close();
			}
		}
	}

	/**
	 * Posts the JSON report to the generator and saves the PDF response on a background thread,
	 * then builds the attachments and opens the email chooser on the UI thread.
	 */
	private class SendReportAsyncTask extends AsyncTask<String, Integer, Boolean> {
		@Override protected void onPreExecute() {
		}

		@Override protected Boolean doInBackground(String... params) {
			Boolean status = false;
			HttpURLConnection urlConnection = null;
			BufferedInputStream responseStream = null;

			try {
				// Content-Length is taken from the UTF-8 byte count, not from the character count,
				// so multibyte characters are counted correctly.
				byte[] data = params[1].getBytes("UTF-8");

				urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
				urlConnection.setReadTimeout(60000);
				urlConnection.setConnectTimeout(60000);
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("Content-Length", String.format("%d", data.length));
				urlConnection.setDoOutput(true);

				// Send the request...
				urlConnection.connect();
				urlConnection.getOutputStream().write(data);

				// Wait for a response...
				responseStream = new BufferedInputStream(urlConnection.getInputStream());

				// Collect the response into a byte array and write it to file...
				com.calrevia.smart.util.File.write(inputStreamToByteArray(responseStream), getReportFilename("pdf"));

				// Set only after the whole response has been written to the PDF file; any
				// IOException leaves it false and leads to the error dialog.
				status = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				// The connection is disconnected and the stream closed whether or not the exchange
				// succeeded.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}

				try {
					if (responseStream != null) {
						responseStream.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return status;
		}

		private byte[] inputStreamToByteArray(BufferedInputStream input) throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A read error is passed on, so no partial report is written.
			byte[] readBuffer = new byte[16 * 1024]; // 16kb
			int readBytes = 0;

			try {
				// Reads in chunks of at most 16 KB until read returns -1 at end of stream.
				while ((readBytes = input.read(readBuffer, 0, readBuffer.length)) != -1) {
					bos.write(readBuffer, 0, readBytes);
				}
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}

			try {
				bos.flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return bos.toByteArray();
		}

		@Override protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread, so it can dismiss the dialog and start the chooser directly.
		 */
		@Override protected void onPostExecute(Boolean result) {
			if (result) {
				Charset UTF16BO = null;
				// Tries a UTF-16LE charset with byte order mark and falls back to the platform
				// default charset, logging the fallback.
				try {UTF16BO = Charset.forName("x-UTF-16LE-BOM");
				} catch (Exception ex) {
					UTF16BO = Charset.defaultCharset();
					Log.e(CLASS_NAME, "Failed to get a UTF-16 charset for encoding reports! Sending in default charset: " + UTF16BO, ex);
				}

				String irrigationsFilePath = rm.getPath() + File.separator + "Irrigations.csv";
				// Tabs already in the data are first replaced by four spaces so that tabs can then
				// serve as separators: "a,b\tc" becomes "a\tb    c"; each file is deleted before
				// being written so every send starts from an empty file.
				String irrigationsCSV = rm.createIrrigationsAsCsv().replace("\t", "    ").replace(',', '\t');
				com.calrevia.smart.util.File.delete(irrigationsFilePath);
				com.calrevia.smart.util.File.append(irrigationsFilePath, irrigationsCSV, true, UTF16BO);

				String evaluationsFilePath = rm.getPath() + File.separator + "Evaluations.csv";
				String evaluationsCSV = rm.createEvaluationsAsCsv().replace("\t", "    ").replace(',', '\t');
				com.calrevia.smart.util.File.delete(evaluationsFilePath);
				com.calrevia.smart.util.File.append(evaluationsFilePath, evaluationsCSV, true, UTF16BO);

				// The PDF comes first, then the irrigations and evaluations CSVs;
				// getReportFilename also passes the now existing PDF to the media scanner.
				String[] attachments = {getReportFilename("pdf"), irrigationsFilePath, evaluationsFilePath};

				// The progress dialog is closed before the chooser is shown.
				ringProgressDialog.dismiss();

				sendEmail(getRecipientAddress(), tm.getString(R.string.emailsubject), "\r\n\r\n" + getUsername(), tm.getString(R.string.chooseemailclient), attachments);
			} else {
				// On failure, shows a non-cancelable error dialog whose OK button only closes it,
				// then closes the progress dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
				builder.setTitle(tm.getString(R.string.error));
				builder.setMessage(tm.getString(R.string.errorgeneratingreport)).setCancelable(false).setPositiveButton(tm.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

				ringProgressDialog.dismiss();
			}
		}

		protected void onCancelled(String result) {
			ringProgressDialog.dismiss();
		}
	}

	/**
	 * Confirms sending by email; Yes starts sendReport, and both buttons record their choice with
	 * AnalyticsManager.
	 */
	private void sendReportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(tm.getString(R.string.sendreport));
		builder.setMessage(tm.getString(R.string.sendreportusingemail));
		builder.setCancelable(false);
		builder.setPositiveButton(tm.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				sendReport();

				AnalyticsManager
						.getInstance(getBaseContext())
						.Track(AnalyticsManager.View.SendReport, AnalyticsManager.Action.Send);
			}});
		builder.setNegativeButton(tm.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				AnalyticsManager
						.getInstance(getBaseContext())
						.Track(AnalyticsManager.View.SendReport, AnalyticsManager.Action.Cancel);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
