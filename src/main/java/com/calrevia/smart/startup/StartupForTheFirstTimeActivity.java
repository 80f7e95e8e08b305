package com.calrevia.smart.startup;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calrevia.smart.AnalyticsManager;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.settings.SettingsManager;

/**
 * Shown by SplashActivity while the demo flag is set: stay in demo mode on the demo database, or
 * leave it and start for real on the user's database.
 */
public class StartupForTheFirstTimeActivity extends SmartActivity {

	private DataManager dm = null;
	private SettingsManager sm = null;
	private AnalyticsManager am = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup_first_time);

		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.hide();
		}

		Context context = getBaseContext();
		dm = DataManager.getInstance(context);
		sm = SettingsManager.getInstance(context);
		am = AnalyticsManager.getInstance(context);

		Button demoButton = (Button) findViewById(R.id.startup_first_time_demo_button);
		demoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The demo database is copied from the assets once, then opened
				dm.getDbHelper().createDbFromAssets(DataManager.DEMO_DB_NAME);
				switchDatabase(DataManager.DEMO_DB_NAME);
				am.Track(AnalyticsManager.View.FirstUse, AnalyticsManager.Action.Demo);
				switchToActivity(MainMenuActivity.class);
			}
		});

		Button startButton = (Button) findViewById(R.id.startup_first_time_start_button);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dm.writeSysParam(DataManager.SysParamKey.demo, false);
				switchDatabase(DataManager.DB_NAME);
				am.Track(AnalyticsManager.View.FirstUse, AnalyticsManager.Action.Start);
				// With demo off the splash goes on to the terms of use, then login or main menu
				switchToActivity(SplashActivity.class);
			}
		});

		am.Track(AnalyticsManager.View.FirstUse, AnalyticsManager.Action.Open,
				SplashActivity.getFirstRun() ? AnalyticsManager.Label.FirstTime : AnalyticsManager.Label.Demo);
	}

	private void switchDatabase(String dbName) {
		dm.init(dbName);
		// Settings are cached from the database opened before
		sm.init(getBaseContext());
	}

	private void switchToActivity(Class<?> newActivity) {
		Intent intent = new Intent(getBaseContext(), newActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
}
