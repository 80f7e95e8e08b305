/*
 * Runs the reminder flow from the main menu. A due daily reminder makes the menu start
 * TaiReminderService, which posts a notification and records when it did. The menu then asks the
 * running service whether it is alive and does not start it again, and a boot broadcast starts the
 * service too. The due bowel evaluation and report popups lead to the evaluation screen and to a
 * report being sent. The test waits in real time, at least thirteen seconds.
 */
package com.calrevia.smart;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrevia.smart.DataManager.SysParamKey;
import com.calrevia.smart.bowel.BowelActivity;
import com.calrevia.smart.settings.SettingsManager.SettingKey;
import com.calrevia.smart.stubserver.ReportGeneratorStandIn;
import com.calrevia.smart.util.Date;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReminderTest extends UserAppTest {

	@Test
	public void dueRemindersNotifyAndBringTheirPopups() throws Exception {
		HttpServer generator = ReportGeneratorStandIn.start();
		setting(SettingKey.taireminder, "1"); // every day, by the default frequency
		// The reminder was last shown two days ago and its frequency is one day, so it is due when
		// the menu opens.
		dm().writeSysParam(SysParamKey.lastTaiReminderDate, Date.now() - 2 * 86400);
		// The bowel and report reminders were never shown: due
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, start()).setup();
		// The menu has stored the frequency as 86400 seconds, which is one day.
		assertEquals(86400, (int) dm().readSysParamAsInteger(SysParamKey.taiReminderFrequencyInSeconds));

		Intent serviceIntent = startedAfterTheWait(); // no answer: the menu starts the service
		assertEquals(TaiReminderService.class.getName(), serviceIntent.getComponent().getClassName());
		// The service is created and given one start command, as the system does for startService.
		ServiceController<TaiReminderService> service = Robolectric.buildService(TaiReminderService.class, serviceIntent).create().startCommand(0, 1);
		try {
			ShadowNotificationManager notifications = shadowOf(service.get().getSystemService(NotificationManager.class));
			// The notification can come after startCommand returns, so this polls up to 100 times
			// every 50 ms, five seconds in all.
			for (int i = 0; i < 100 && notifications.size() == 0; i++) Thread.sleep(50);
			assertEquals(app().getString(R.string.timetodotai), shadowOf(notifications.getAllNotifications().get(0)).getContentText());
			// Showing the reminder moved the last reminder date to now, within ten seconds.
			assertTrue(Date.now() - dm().readSysParamAsInteger(SysParamKey.lastTaiReminderDate) < 10);

			// The main menu asks whether the service runs; the service answers
			final List<Integer> answers = new ArrayList<Integer>();
			LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					answers.add(intent.getIntExtra(TaiReminderService.MESSAGE, 0));
				}
			}, new IntentFilter(TaiReminderService.BroadcastId));
			// Pausing and resuming makes the menu ask again, and the answer comes back over the
			// local broadcast.
			menu.pause().resume();
			ShadowLooper.idleMainLooper();
			assertEquals(TaiReminderService.AliveAnswer, (int) answers.get(0));
			assertNull(startedAfterTheWait()); // it answered: not started again
		} finally {
			// The service is destroyed even when an assertion fails, so it does not keep running
			// into the later steps.
			service.destroy();
		}

		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// The started services were emptied just before, so the one found here was started by the
		// boot broadcast.
		assertEquals(TaiReminderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// The bowel evaluation and report popups: proceeding opens the evaluation, sends the report
		IntentForResult popup;
		int shown = 0;
		while ((popup = shadowOf(menu.get()).getNextStartedActivityForResult()) != null) {
			// A start with a negative request code returns no result, so it is not one of the
			// popups.
			if (popup.requestCode < 0) continue;
			Activity screen = open(popup.intent);
			screen.findViewById(R.id.activity_popup_button1).performClick();
			// The popup's result is passed to the menu directly, as the menu would receive it when
			// the popup closes.
			menu.get().onActivityResult(popup.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			if (popup.intent.getStringExtra("text").equals(app().getString(R.string.timeforbowelevaluation))) {
				Intent next = nextScreen();
				assertEquals(BowelActivity.class.getName(), next.getComponent().getClassName());
				assertEquals("addEvaluation", next.getStringExtra("action"));
			} else {
				assertEquals(app().getString(R.string.timetosendreport), popup.intent.getStringExtra("text"));
				assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			}
			shown++;
		}
		// Exactly two popups are expected: the bowel evaluation and the report.
		assertEquals(2, shown);
		generator.stop(0);
	}

	/** The service the main menu started once its wait for the service's answer has passed. */
	private Intent startedAfterTheWait() throws InterruptedException {
		// This sleeps longer than the menu's wait for the service's answer, then lets the menu's
		// posted work run.
		Thread.sleep(6500);
		ShadowLooper.idleMainLooper();
		return shadowOf(app()).getNextStartedService();
	}
}
