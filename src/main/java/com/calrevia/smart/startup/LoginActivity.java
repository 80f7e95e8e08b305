/*
 * Gates the app behind a PIN screen. The entered code is first checked against the stored PIN
 * parameter, and failing that against the trailing characters of each known device's serial
 * number. On success the screen closes and, unless it was opened for a relogin, opens the main
 * menu. On failure the field is cleared. Back presses are swallowed, and a text link opens a help
 * popup.
 */
package com.calrevia.smart.startup;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrevia.smart.AnalyticsManager;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.device.Device;
import com.calrevia.smart.device.DeviceManager;
import com.calrevia.smart.settings.SettingsManager;

public class LoginActivity extends SmartActivity {

	private EditText editText = null;
	private DataManager dm = null;
	private DeviceManager devm = null;
	private TranslationManager tm = null;
	/**
	 * Set from the "DoRelogin" extra; when true, a successful login only closes this screen so the
	 * activity underneath resumes, instead of starting the main menu.
	 */
	private boolean isRelogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		isRelogin = getIntent().getBooleanExtra("DoRelogin", false);
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.hide();
		}

		Context context = getBaseContext();
		dm = DataManager.getInstance(context);
		devm = DeviceManager.getInstance(context);
		tm = TranslationManager.getInstance(context);

		editText = (EditText) findViewById(R.id.activity_login_edittext);

		Button login_button = (Button) findViewById(R.id.activity_login_button);
		login_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pinCode = editText.getEditableText().toString();
				// The stored PIN is read fresh on each click, falling back to the settings default
				// when none is saved; the serial-number check runs only if that comparison fails.
				if (pinCode.equals(dm.readSysParam(DataManager.SysParamKey.pinCodeValue, SettingsManager.defaultPinCodeValue)) || pinCodeEqualsMasterPinCode(pinCode)) {
					finish();

					if (!isRelogin) {
						Intent intent = new Intent(getBaseContext(), MainMenuActivity.class);
						startActivity(intent);
					}
				} else {
					// A wrong code clears the field so the next attempt starts from empty.
					editText.setText("");
				}
			}
		});

		TextView forgotyourpincode_textView = (TextView) findViewById(R.id.activity_login_forgotyourpincode_textView);
		forgotyourpincode_textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the shared popup with translated title, body and a single OK label,
				// passing a blank label for the second button.
				Intent intent = new Intent(getBaseContext(), PopupActivity.class);
				intent.putExtra("title", tm.getString(R.string.forgotpincodetip));
				intent.putExtra("text", tm.getString(R.string.forgotpincodetext));
				intent.putExtra("button1Text", tm.getString(R.string.ok));
				intent.putExtra("button2Text", "");
				startActivity(intent);
			}
		});

		// Records one open of the login view each time the activity is created.
		AnalyticsManager.getInstance(getBaseContext()).Track(AnalyticsManager.View.Login, AnalyticsManager.Action.Open);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Does nothing, so back cannot be used to bypass the login
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	// Accepts the pin code if it is as long as a PIN and a known device's serial number ends with it
	private boolean pinCodeEqualsMasterPinCode(String pinCode) {
		// Input shorter than the default PIN is rejected before any device is read; e.g. if the
		// default had four characters, "12" fails at once, while "1234" passes against a device
		// whose serial ends in "...1234".
		if (pinCode.length() >= SettingsManager.defaultPinCodeValue.length()) {
			for (Device device : devm.readDevices()) {
				if (device.getSerialNumber().endsWith(pinCode)) {
					return true;
				}
			}
		}
		return false;
	}

}
