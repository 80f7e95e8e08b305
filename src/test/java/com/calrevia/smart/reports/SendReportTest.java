package com.calrevia.smart.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.bowel.BowelEvaluation;
import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.startup.SplashActivity;
import com.calrevia.smart.stubserver.ReportGeneratorStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SendReportTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test public void sendReportMailsPdfAndCsvFilesOrShowsTheGeneratorError() throws Exception {
		HttpServer generator = ReportGeneratorStandIn.start();
		// The "debug" user's address answers 404: the generator failing
		System.setProperty("PdfReportGeneratorDebugAddress", "http://127.0.0.1:" + generator.getAddress().getPort() + "/none");
		try {
			DataManager.getInstance(app).writeSysParam(DataManager.SysParamKey.startedPreviously, true);
			EventsManager.getInstance(app).createNewDemoEvents();
			EventsManager.getInstance(app).createNewDemoEvents();
			BowelManager.getInstance(app).writeEvaluation(new BowelEvaluation(0, 1700000000L, 1, 1, 7, "", 1));
			SettingsManager sm = SettingsManager.getInstance(app);
			sm.writeSetting(sm.putSetting("defaultrecipient", "nurse@example.org"));
			sm.writeSetting(sm.putSetting("username", "debug"));

			// The start: splash, the terms accepted, the main menu
			SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
			ListView list = menu.findViewById(R.id.main_menu_listView);
			while (shadowOf(menu).getNextStartedActivity() != null);

			sendReport(list);
			assertEquals(app.getString(R.string.errorgeneratingreport), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertNull(shadowOf(menu).getNextStartedActivity());

			sm.putSetting("username", "Jane");
			sendReport(list);
			Intent chooser = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(app.getString(R.string.chooseemailclient), chooser.getStringExtra(Intent.EXTRA_TITLE));
			Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
			assertArrayEquals(new String[] {"nurse@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertEquals("\r\n\r\nJane", email.getStringExtra(Intent.EXTRA_TEXT));
			ArrayList<Uri> uris = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			assertEquals(3, uris.size());

			String pdfText;
			try (PDDocument pdf = Loader.loadPDF(read(uris.get(0)))) {
				pdfText = new PDFTextStripper().getText(pdf);
			}
			JSONArray irrigations = new JSONObject(ReportsManager.getInstance(app).createJsonReport()).getJSONArray("irrigations");
			assertEquals(2, irrigations.length());
			for (int i = 0; i < irrigations.length(); i++) {
				JSONObject irrigation = irrigations.getJSONObject(i);
				for (Iterator<String> keys = irrigation.keys(); keys.hasNext();) {
					String key = keys.next();
					assertTrue(key, pdfText.contains(key + ": " + irrigation.get(key)));
				}
			}

			String[] irrigationRows = new String(read(uris.get(1)), StandardCharsets.UTF_16).split("\n");
			assertEquals(3, irrigationRows.length);
			assertTrue(irrigationRows[1].startsWith("1\tS:") && irrigationRows[2].startsWith("2\tS:"));
			String[] evaluationRows = new String(read(uris.get(2)), StandardCharsets.UTF_16).split("\n");
			assertEquals(2, evaluationRows.length);
			assertTrue(evaluationRows[1], evaluationRows[1].startsWith("1\t") && evaluationRows[1].contains("\t7"));
		} finally {
			generator.stop(0);
			System.clearProperty("PdfReportGeneratorAddress");
			System.clearProperty("PdfReportGeneratorDebugAddress");
		}
	}

	/** Send report, Yes, then waits while the progress dialog shows. */
	private static void sendReport(ListView list) throws InterruptedException {
		list.performItemClick(null, 4, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 600 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private byte[] read(Uri uri) throws Exception {
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}
}
