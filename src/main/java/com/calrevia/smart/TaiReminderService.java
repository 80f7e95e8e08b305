/*
 * Runs as an `IntentService` whose worker thread polls every 3 s to see whether the reminder is
 * due. It reads the last reminder date, the frequency and the time of day from `DataManager`
 * system parameters, and posts a notification when all conditions hold. While running, it listens
 * on `MainMenuActivity`'s local broadcast id. When it receives `AliveQuestion`, it replies
 * `AliveAnswer` on its own id, which lets another component check that the service is alive.
 * `activateReminder` stores the new reminder date before posting, so the next poll sees the
 * updated date. The loop ends only when `onDestroy` clears `isRunning`.
 */
package com.calrevia.smart;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrevia.smart.util.Date;

import java.util.Calendar;

public class TaiReminderService extends IntentService {

	private final String CLASS_NAME = this.getClass().getName();
	public final static int AliveQuestion = 1;
	public final static int AliveAnswer = 2;
	public final static String MESSAGE = "message";
	public final static String BroadcastId = "TaiReminderService";
	private static final String CHANNEL_ID = "NavinaSmart";
	private final int NotificationId = 1;
	public final static long SLEEP_MS = 3000;

	/**
	 * Static, and assigned at the start of each `onHandleIntent`. `activateReminder` reads it,
	 * which works only because it is called from inside that loop.
	 */
	public static TranslationManager tm;

	/**
	 * Volatile because `onDestroy` writes it on the main thread while the worker thread's loop
	 * reads it.
	 */
	private volatile boolean isRunning = true;

	public class TaiReminderBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Any message value other than `AliveQuestion` is ignored.
			int message = extras.getInt(MESSAGE);
			if (message == AliveQuestion) {
				sendMessage(AliveAnswer);
			}
		}
	}

	private TaiReminderBroadcastReceiver broadcastReceiver = new TaiReminderBroadcastReceiver();

	public TaiReminderService() {
		super(BroadcastId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Debug.Log(CLASS_NAME,"onHandleIntent: entry");
		Context context = this.getBaseContext();
		DataManager dm = DataManager.getInstance(context);
		tm = TranslationManager.getInstance(context);
		IntentFilter intentFilter = new IntentFilter(MainMenuActivity.BroadcastId);
		// Registered for as long as the service runs; `onDestroy` unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver( broadcastReceiver, intentFilter);
		while(isRunning){
			int lastReminderDateSecs = dm.readSysParamAsInteger(DataManager.SysParamKey.lastTaiReminderDate);		
			int frequencyInSeconds = dm.readSysParamAsInteger(DataManager.SysParamKey.taiReminderFrequencyInSeconds);
			int timeOfDayInSeconds = dm.readSysParamAsInteger(DataManager.SysParamKey.taiTimeOfDay, 0);
			
			long currentTimeMillis = Date.now() * 1000; // convert from seconds to milliseconds to match Calendar class requirement
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(currentTimeMillis);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			// Seconds since local midnight, ignoring seconds: at 14:30 this is 14*3600 + 30*60 =
			// 52200. The possible range is 0 to 86340.
			int currentTimeSecs = hour * 3600 + minute * 60;
			// A frequency of zero or less disables the reminder. Otherwise
			// `Reminder.shouldBeActivated` judges the interval since the last date, and the
			// reminder waits until the configured time of day. For example, with 28800 (08:00), a
			// due reminder is held back until 08:00.
			if (frequencyInSeconds > 0 && Reminder.shouldBeActivated(lastReminderDateSecs, frequencyInSeconds) && currentTimeSecs >= timeOfDayInSeconds) {
				activateReminder();
			}
			this.sleep(SLEEP_MS);
		}
	}

	@Override
	public void onDestroy(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver( broadcastReceiver);
		isRunning = false; // ends the polling loop, which nothing else stops
		super.onDestroy();
	}

	private void sendMessage(int msg) {
		Intent intent = new Intent(BroadcastId);
		intent.putExtra(MESSAGE, msg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void activateReminder() {
		Context context = this.getBaseContext();
		DataManager dm = DataManager.getInstance(context);
		// Store last reminder date
		dm.writeSysParam(DataManager.SysParamKey.lastTaiReminderDate, Date.now());
		// Prepare intent which is triggered if the
		// notification is selected
		Intent returnIntent = new Intent(MainMenuActivity.BroadcastId);
		returnIntent.putExtra(MESSAGE, "cancel");
		// The content intent is a broadcast on `MainMenuActivity`'s id. Because of
		// `setAutoCancel`, tapping the notification fires it and also dismisses the notification.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, returnIntent, 0);

		int color = 0;
		int icon;
		// On Lollipop and later, the silhouette icon and an accent colour are used. Otherwise
		// `color` stays 0, so `setColor` is skipped below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			icon = R.drawable.launch_icon_rounded_small_silhouette;
			color = (0x0035A8E0);
		} else {
			icon = R.drawable.launch_icon_rounded_small;
		}
		NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setContentTitle(tm.getString(R.string.taireminder))
				.setContentText(tm.getString(R.string.timetodotai))
				.setSmallIcon(icon)
				.setLargeIcon((android.graphics.Bitmap) null)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		if (color != 0) b.setColor(color);

		// Build notification
		NotificationManager notificationManager = null;
		// Notification channels supported in Android Oreo and onwards
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = getString(R.string.notificationchannelname);
			String channelDescription = getString(R.string.notificationchanneldescription);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
			notificationChannel.setDescription(channelDescription);
			notificationManager = this.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(notificationChannel);
		} else {
			notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// The id is always 1, so a new reminder replaces one that is still showing.
		notificationManager.notify(NotificationId, b.build());

	}

	/**
	 * An interrupt is swallowed, so it only shortens one pause and the polling loop carries on.
	 */
	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

}
