package com.calrevia.smart.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.DataManager.SysParamKey;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.startup.SplashActivity;
import com.calrevia.smart.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the irrigation and graph tests share: stored irrigations, the app's start, going from screen to screen. */
public class EventsTestSupport {
	public static final long DAY = 86400, BASE = 1700000000L;
	private static final Map<Activity, ActivityController<?>> shown = new HashMap<>();

	/** Irrigation n of device SN1, dated BASE + day days: 20 + 5(n-1) min in all, 5 of them instilling. */
	public static Event irrigation(int n, int day, int water, int balloon, int satisfaction) {
		DeviceEvent de = new DeviceEvent(n, day * DAY + 3600, 1200 + 300 * (n - 1), 300, 2.0f, balloon, water, 250.0f, 400, 1, 2, 3, 14, 0);
		EventRating rating = new EventRating(new ArrayList<>(), satisfaction, satisfaction, -2, -2, 0, 0, -2, 0, "", 0);
		return new Event("SN1", de, rating, BASE + day * DAY, 0, 0, 0);
	}

	/** As after an earlier run that left demo mode and set the mandatory settings; the irrigations are stored. */
	public static EventsManager store(Event... events) {
		Context app = RuntimeEnvironment.getApplication();
		DataManager dm = DataManager.getInstance(app);
		dm.writeSysParam(SysParamKey.startedPreviously, true);
		dm.writeSysParam(SysParamKey.lastBowelReminderDate, Date.now());
		dm.writeSysParam(SysParamKey.lastReportReminderDate, Date.now());
		SettingsManager sm = SettingsManager.getInstance(app);
		for (Setting s : sm.getSettings()) {
			if (s.isMandatory() && !s.hasValue()) {
				s.setValue("1");
				sm.writeSetting(s);
			}
		}
		EventsManager em = EventsManager.getInstance(app);
		for (Event e : events) em.writeEvent(e);
		return em;
	}

	/** SplashActivity, the terms accepted, then the main menu. */
	public static MainMenuActivity start() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return next(splash, MainMenuActivity.class);
	}

	/** Row pos of a list, as its adapter makes it. */
	public static View row(ListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** Taps view id in row pos of a list; a negative pos counts from the end (-1: the last row). */
	public static void tap(ListView lv, int pos, int id) {
		row(lv, pos < 0 ? pos + lv.getAdapter().getCount() : pos).findViewById(id).performClick();
	}

	public static void click(ListView lv, int pos) {
		lv.performItemClick(row(lv, pos), pos, pos);
	}

	/** The screen that from started last, shown over from. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		if (shown.containsKey(from)) shown.get(from).pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		shown.put(c.get(), c);
		return c.get();
	}

	/** The finished screen closes and parent gets its result back. */
	public static void back(Activity child, Activity parent) {
		ActivityController<?> c = shown.remove(child);
		c.pause();
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shown.get(parent).resume();
		c.stop().destroy();
	}
}
