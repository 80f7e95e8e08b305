package com.calrevia.smart;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.calrevia.smart.DataManager.SysParamKey;
import com.calrevia.smart.settings.SettingsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Base of tests that start the app as a returning user: started before, out of demo mode. */
public abstract class UserAppTest extends AppTest {

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected DataManager dm() {
		return DataManager.getInstance(app());
	}

	protected void setting(SettingsManager.SettingKey key, String value) {
		SettingsManager sm = SettingsManager.getInstance(app());
		sm.writeSetting(sm.putSetting(key.toString(), value));
	}

	/** Starts the app, accepts the terms of use if asked, returns the screen the start went on to. */
	protected Intent start() throws Exception {
		dm().writeSysParam(SysParamKey.startedPreviously, true);
		dm().writeSysParam(SysParamKey.demo, false);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		startApp();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		if (terms != null && terms != before && terms.isShowing()) {
			terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		return nextScreen();
	}
}
