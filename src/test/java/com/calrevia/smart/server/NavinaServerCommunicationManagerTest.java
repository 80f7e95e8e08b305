/*
 * Runs the app's periodic upload to a local reporting server and checks what that server received.
 * setUp points the manager at the server's address, and tearDown clears it and stops the server,
 * so no test reaches another test's server. A round starts when the main looper's clock passes
 * INTERVAL_MS; nextRound and awaitRoundDone advance it and run the queued work until the next
 * round is scheduled. The tests check the server id, that each pending settings, evaluation and
 * irrigation change is sent once, that a setting marked not for the server stays unsent, and that
 * changes stay pending when the server rejects the id.
 */
package com.calrevia.smart.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.bowel.BowelEvaluation;
import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventRating;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.questions.Answer;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.stubserver.ReportingServerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class NavinaServerCommunicationManagerTest extends AppTest {

	private ReportingServerStandIn server;
	private DataManager dm;
	private SettingsManager sm;

	@Before
	public void setUp() throws Exception {
		server = new ReportingServerStandIn();
		NavinaServerCommunicationManager.setServerAddress(server.getAddress());
		Context context = RuntimeEnvironment.getApplication();
		dm = DataManager.getInstance(context);
		sm = SettingsManager.getInstance(context);
	}

	@After
	public void tearDown() {
		NavinaServerCommunicationManager.setServerAddress("");
		server.stop();
	}

	@Test
	public void reportsEachPendingChangeOnceAndKeepsTheServerId() throws Exception {
		// An empty id makes the first round ask the server for one.
		dm.writeSysParam(DataManager.SysParamKey.serverGeneratedId, "");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // SmartApplication starts the manager
		awaitRoundDone(); // first round: obtains the id and reports what the new database holds
		String id = dm.readSysParam(DataManager.SysParamKey.serverGeneratedId);
		// The server has seen exactly one id, the one the app stored.
		assertEquals(Collections.singleton(id), server.getIds());
		// Everything sent in the first round is counted here, so only the new changes are compared
		// after it.
		int before = server.getReceived(id).size();

		Context context = RuntimeEnvironment.getApplication();
		changeHeight("183");
		BowelManager.getInstance(context).writeEvaluation(new BowelEvaluation(0, 1700000000L, 1, 0, 7, "", 1));
		Answer answer = new Answer("radio", "3", "", "1", "", "", "");
		answer.setCompositeId("1700000000_generalsatisfaction_3");
		ArrayList<Answer> answers = new ArrayList<Answer>();
		answers.add(answer);
		QuestionsManager.getInstance(context).writeAnswers(dm.getDbHelper().getDb(), answers);
		// The irrigation dated 1700003600 is the one the third message is looked up by.
		Event irrigation = new Event("SN1", new DeviceEvent(1, 1700003600L, 2320, 280, 0.0f, 4, 700, 245.0f, 400, 1, 2, 3, 14, 0), new EventRating(), 1700003600L, 0, 0, 0);
		EventsManager.getInstance(context).writeEvent(irrigation);

		nextRound();
		List<String> received = server.getReceived(id);
		// Exactly three new messages, in the order settings, evaluations, irrigations.
		assertEquals(before + 3, received.size());
		assertEquals("settings {\"height\":\"183\"}", received.get(before));
		assertTrue(received.get(before + 1), received.get(before + 1).startsWith("evaluations {\"date\":\"1700000000\""));
		assertTrue(received.get(before + 2), received.get(before + 2).startsWith("irrigations {") && received.get(before + 2).contains("\"date\":1700003600"));
		// After a successful send, the reported column holds the value that was sent, and the
		// changed flags go back to 0.
		assertEquals("183", column("settings", "reported", "key = ?", "height"));
		assertEquals("0", column("evaluations", "changed", "date = ?", "1700000000"));
		assertEquals("0", column("events", "changed", "compositeId = ?", irrigation.getCompositeId()));

		nextRound();
		// A round with nothing changed sends nothing and keeps the same id.
		assertEquals(before + 3, server.getReceived(id).size());
		assertEquals(Collections.singleton(id), server.getIds());
		assertEquals(id, dm.readSysParam(DataManager.SysParamKey.serverGeneratedId));

		// A chosen option not flagged for the server stays unsent
		sm.writeSetting(sm.putSetting("gender-gender_male", "1"));
		ContentValues notForServer = new ContentValues();
		notForServer.put("server_sync", 0);
		// Clears server_sync after the setting is written, so the row is still present but marked
		// not for the server.
		dm.update(dm.getDbHelper().getDb(), "settings", notForServer, "key = ?", new String[] { "gender-gender_male" });
		changeHeight("184");
		nextRound();
		// Only the height change is sent; the option marked not for the server is left out.
		assertEquals(Collections.singletonList("settings {\"height\":\"184\"}"), server.getReceived(id).subList(before + 3, server.getReceived(id).size()));
	}

	@Test
	public void changesTheServerDoesNotAcceptStayPending() throws Exception {
		// An id the server never issued makes it refuse everything the app sends.
		dm.writeSysParam(DataManager.SysParamKey.serverGeneratedId, "an-id-the-server-never-gave");
		changeHeight("171");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		awaitRoundDone();
		assertTrue(server.getIds().isEmpty());
		// The rejected height is not recorded as reported, so it stays pending for a later round.
		assertNotEquals("171", column("settings", "reported", "key = ?", "height"));
	}

	private void changeHeight(String value) {
		// putSetting changes the value and writeSetting stores it, which makes the change pending
		// for the next round.
		sm.writeSetting(sm.putSetting(SettingsManager.SettingKey.height.toString(), value));
	}

	private String column(String table, String column, String where, String arg) {
		// Reads the named column of the first row that matches the where clause.
		ContentValues row = dm.query(dm.getDbHelper().getDb(), new ContentValues(), table, new String[] { column }, where, new String[] { arg }, null, null, null);
		return row.getAsString(column);
	}

	/** Lets the next round begin: the manager waits INTERVAL_MS of the main looper's clock. */
	private static void nextRound() throws InterruptedException {
		// Moves the main looper's clock forward by exactly one interval so that the waiting round
		// starts.
		ShadowLooper.idleMainLooper(NavinaServerCommunicationManager.INTERVAL_MS, TimeUnit.MILLISECONDS);
		awaitRoundDone();
	}

	/**
	 * Runs the fetcher's requests on the main looper until the worker has posted the wait for its
	 * next round, the only task scheduled later than now.
	 */
	private static void awaitRoundDone() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		// Tasks due now are still part of the round; once the next task lies in the future, the
		// worker is waiting for its next round.
		while (main.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) {
			// Stops after 30 s of real time, so a round that never finishes fails the test.
			assertTrue("round did not finish", System.currentTimeMillis() < end);
			main.idle();
			// The short sleep gives the worker thread time to post its next requests to the main
			// looper.
			Thread.sleep(5);
		}
	}
}
