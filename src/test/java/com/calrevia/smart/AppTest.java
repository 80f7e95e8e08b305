package com.calrevia.smart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.calrevia.smart.startup.SplashActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Robolectric gives each test a new Application and data folder but keeps
 * the app's static singletons, so they are emptied first, as on a fresh process start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final String[] SINGLETONS = { "DataManager", "TranslationManager", "AnalyticsManager",
			"events.EventsManager", "settings.SettingsManager", "questions.QuestionsManager",
			"device.DeviceManager", "bowel.BowelManager", "reports.ReportsManager" };

	@Before
	public void freshProcess() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("com.calrevia.smart." + name);
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive() && !f.getType().isArray()) {
					f.setAccessible(true);
					if (f.get(null) instanceof DbHelper) ((DbHelper) f.get(null)).close();
					// A list made when the class loads (QuestionsManager.sQuestions) is emptied, not dropped.
					if (f.get(null) instanceof java.util.Collection) ((java.util.Collection<?>) f.get(null)).clear();
					else f.set(null, null);
				}
			}
		}
		// ReportsManager takes its managers once, when its class loads.
		for (Field f : Class.forName("com.calrevia.smart.reports.ReportsManager").getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !f.getName().equals("instance") && !f.getName().equals("context")) {
				try {
					Method get = f.getType().getMethod("getInstance", Context.class);
					f.setAccessible(true);
					f.set(null, get.invoke(null, RuntimeEnvironment.getApplication()));
				} catch (NoSuchMethodException notAManager) {
				}
			}
		}
	}

	/** Starts the screen that the intent names, lets its posted work run, returns it. */
	protected Activity open(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		return activity;
	}

	/** The launcher screen, as the phone starts the app. */
	protected Activity startApp() throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
	}

	/** The next screen that the app started, or null. */
	protected Intent nextScreen() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
