package com.calrevia.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrevia.smart.ecu.EcuStandIn;
import com.calrevia.smart.server.NavinaServerCommunicationManager;
import com.calrevia.smart.startup.SplashActivity;
import com.calrevia.smart.stubserver.ReportGeneratorStandIn;
import com.calrevia.smart.stubserver.ReportingServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the app: Robolectric stands for the phone. Launches the manifest's launcher
 * (SplashActivity) with its Application, runs the main looper, follows each screen that a screen
 * starts until one waits for the user, prints each screen's texts and saves the last as a PNG.
 * Run with: mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The reporting server's stand-in on this machine.
		NavinaServerCommunicationManager.setServerAddress(new ReportingServerStandIn().getAddress());
		// The PDF report generator's stand-in on this machine.
		ReportGeneratorStandIn.start();
		// The control unit in range, with two irrigations for Synchronize to fetch.
		EcuStandIn.install(RuntimeEnvironment.getApplication(), "12345",
				new EcuStandIn.Irrigation(1, 5000, 20, 600, 3, 700, 240, 400),
				new EcuStandIn.Irrigation(2, 95000, 30, 640, 4, 750, 250, 420));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
		Activity screen = null;
		while (intent != null && intent.getComponent() != null) {
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			System.out.println("== " + screen.getClass().getName());
			print(screen.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("-- dialog");
				print(dialog.getWindow().getDecorView());
			}
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("buildDir", "target"), "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + png);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
