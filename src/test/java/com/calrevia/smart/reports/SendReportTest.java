/*
 * Sends the report from the main menu twice against a local HTTP report generator. First the
 * "debug" user's generator address answers 404 and an error dialog appears; then, under another
 * user name, an email chooser appears with a PDF and two CSV attachments. The PDF text is compared
 * with the JSON report built from the same events. The CSV files are read as UTF-16,
 * tab-separated, with one header row, and each data row has as many columns as the header. A last
 * send with no user name checks the mail body.
 */
package com.calrevia.smart.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.UserAppTest;
import com.calrevia.smart.bowel.BowelEvaluation;
import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.settings.SettingsManager.SettingKey;
import com.calrevia.smart.stubserver.ReportGeneratorStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SendReportTest extends UserAppTest {
	@Test public void sendReportMailsPdfAndCsvFilesOrShowsTheGeneratorError() throws Exception {
		HttpServer generator = ReportGeneratorStandIn.start();
		// The "debug" user's address answers 404: the generator failing
		System.setProperty("PdfReportGeneratorDebugAddress", "http://127.0.0.1:" + generator.getAddress().getPort() + "/none");
		try {
			EventsManager em = EventsManager.getInstance(app());
			em.createNewDemoEvents();
			// Two rounds of demo events; the JSON report below has exactly 2 irrigations.
			em.createNewDemoEvents();
			// The first event gets a comment with a comma, which is checked in the irrigations
			// CSV.
			Event commented = em.getAllEvents().get(0);
			commented.getRating().setComment("Felt fine, bit slow");
			em.writeEvent(commented);
			// One bowel evaluation gives the evaluations CSV its single data row.
			BowelManager.getInstance(app()).writeEvaluation(new BowelEvaluation(0, 1700000000L, 1, 1, 0, "", 1));
			setting(SettingKey.defaultrecipient, "nurse@example.org");
			setting(SettingKey.username, "debug");
			MainMenuActivity menu = (MainMenuActivity) open(start());
			ListView list = menu.findViewById(R.id.main_menu_listView);
			while (nextScreen() != null);

			sendReport(list);
			assertEquals(app().getString(R.string.errorgeneratingreport), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// A failed generation starts no screen at all.
			assertNull(nextScreen());

			SettingsManager.getInstance(app()).putSetting("username", "Jane");
			sendReport(list);
			Intent chooser = nextScreen();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(app().getString(R.string.chooseemailclient), chooser.getStringExtra(Intent.EXTRA_TITLE));
			Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
			assertArrayEquals(new String[] {"nurse@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
			// The mail body is two CRLF line breaks followed by the user name.
			assertEquals("\r\n\r\nJane", email.getStringExtra(Intent.EXTRA_TEXT));
			ArrayList<Uri> uris = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			String[] files = {"Report.pdf", "Irrigations.csv", "Evaluations.csv"};
			for (int i = 0; i < files.length; i++) {
				assertEquals(Uri.parse("content://com.calrevia.smart.fileprovider/reports/" + files[i]), uris.get(i));
			}
			// The attachments are exactly these three files, in this order, served from the
			// reports folder of the file provider.
			assertEquals(files.length, uris.size());

			String pdfText;
			try (PDDocument pdf = Loader.loadPDF(read(files[0]))) {
				pdfText = new PDFTextStripper().getText(pdf);
			}
			JSONArray irrigations = new JSONObject(ReportsManager.getInstance(app()).createJsonReport()).getJSONArray("irrigations");
			assertEquals(2, irrigations.length());
			for (int i = 0; i < irrigations.length(); i++) {
				JSONObject irrigation = irrigations.getJSONObject(i);
				for (Iterator<String> keys = irrigation.keys(); keys.hasNext();) {
					String key = keys.next();
					// Each irrigation key must appear in the PDF text as "key: value", with the
					// same value as in the JSON report.
					assertTrue(key, pdfText.contains(key + ": " + irrigation.get(key)));
				}
			}

			String[] irrigationRows = new String(read(files[1]), StandardCharsets.UTF_16).split("\n");
			// A header row plus one row per irrigation, numbered 1 and 2.
			assertEquals(3, irrigationRows.length);
			assertTrue(irrigationRows[1].startsWith("1\tS:") && irrigationRows[2].startsWith("2\tS:"));
			// A comma in the comment, and question 6 left unanswered, keep the columns under their labels
			String[] irrigation1 = irrigationRows[1].split("\t", -1);
			assertEquals(irrigationRows[0].split("\t", -1).length, irrigation1.length);
			assertEquals("", irrigation1[16]);
			// The comma in the comment becomes a space, which leaves two spaces.
			assertEquals("Felt fine  bit slow", irrigation1[17]);
			String[] evaluationRows = new String(read(files[2]), StandardCharsets.UTF_16).split("\n");
			assertEquals(2, evaluationRows.length);
			assertTrue(evaluationRows[1].startsWith("1\t"));
			assertEquals(evaluationRows[0].split("\t", -1).length, evaluationRows[1].split("\t", -1).length);

			// A user name setting with no value: the mail goes without a name
			SettingsManager.getInstance(app()).putSetting("username", null);
			sendReport(list);
			email = nextScreen().getParcelableExtra(Intent.EXTRA_INTENT);
			// With no user name the body ends after the two line breaks.
			assertEquals("\r\n\r\n", email.getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			// Stops the server and clears the properties even if an assertion fails, so other
			// tests see no generator address.
			generator.stop(0);
			System.clearProperty("PdfReportGeneratorAddress");
			System.clearProperty("PdfReportGeneratorDebugAddress");
		}
	}

	/** The Send report row (the fifth), Yes, then waits while the progress dialog shows. */
	private static void sendReport(ListView list) throws InterruptedException {
		// Position 4 is the fifth row; the view can be null because the list handles the click by
		// position.
		list.performItemClick(null, 4, 4);
		// Confirms the question that asks whether to send.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Polls up to 600 × 50 ms = 30 s, running main-looper tasks between sleeps, until the
		// progress dialog is gone.
		for (int i = 0; i < 600 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private byte[] read(String file) throws Exception {
		// The report files are read back from the reports manager's folder.
		return Files.readAllBytes(Paths.get(ReportsManager.getInstance(app()).getPath(), file));
	}
}
