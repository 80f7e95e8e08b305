package com.calrevia.smart.server;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what ConcurrencyDataFetcher finds pending to the reporting server, from its own worker
 * thread, one round every INTERVAL_MS. The server speaks JSON over HTTP:
 *   POST address/ids                 answers {"id":"..."}, a new server-generated id
 *   POST address/id/kind             body: one bean's JSON message, kind being settings,
 *                                    evaluations or irrigations; a 2xx answer means accepted
 * The address is a setting (setServerAddress); empty, the default, means no reporting.
 */
public class NavinaServerCommunicationManager implements Runnable {

	public static String CLASS_NAME = NavinaServerCommunicationManager.class.getSimpleName();

	/**
	 * Time between two rounds, counted on the main looper's clock.
	 */
	static final long INTERVAL_MS = 15 * 60 * 1000;
	private static final int TIMEOUT_MS = 60000;

	private static volatile String serverAddress = "";

	// Both are created on the main thread by startNavinaServerCommunication, so the fetcher's
	// requests and the pacing of the rounds run on the main looper.
	private final ConcurrencyDataFetcher fetcher = new ConcurrencyDataFetcher();
	private final Handler handler = new Handler();
	private final Semaphore nextRound = new Semaphore(0);

	/**
	 * The server's base address, without a trailing '/', e.g. "http://127.0.0.1:8080".
	 */
	public static void setServerAddress(String address) {
		serverAddress = (address != null) ? address : "";
	}

	/**
	 * Must run on the main thread. Nothing is started while no server address is set.
	 */
	public static void startNavinaServerCommunication() {
		if (serverAddress.isEmpty()) {
			Log.i(CLASS_NAME, "No server address set, nothing is reported");
			return;
		}
		Thread worker = new Thread(new NavinaServerCommunicationManager(), CLASS_NAME);
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * The worker thread: never on the main thread, since each fetcher call waits for the main
	 * looper to run it.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				reportPendingChanges();
			} catch (Exception e) {
				Log.e(CLASS_NAME, "Reporting to the server failed, retrying next round", e);
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					nextRound.release();
				}
			}, INTERVAL_MS);
			nextRound.acquireUninterruptibly();
		}
	}

	/**
	 * One round. A bean the server does not accept is not marked, so it stays pending for the next
	 * round.
	 */
	private void reportPendingChanges() throws IOException, JSONException {
		boolean debugUser = fetcher.getCurrentUserName().replaceAll("\\s+", "").equalsIgnoreCase("debug");
		String id = debugUser ? fetcher.getServerGeneratedDebugId() : fetcher.getServerGeneratedId();
		if (id == null || id.isEmpty()) {
			id = requestServerGeneratedId();
			if (debugUser) {
				fetcher.setServerGeneratedDebugId(id);
			} else {
				fetcher.setServerGeneratedId(id);
			}
		}

		LinkedList changes = fetcher.getPendingChangesForServer(false);
		if (changes == null) {
			return;
		}
		int accepted = 0;
		for (Object change : changes) {
			NavinaAppInformationBean bean = (NavinaAppInformationBean) change;
			if (send(id, bean)) {
				fetcher.updateReportedValueForBean(bean);
				accepted++;
			}
		}
		Log.i(CLASS_NAME, "Server accepted " + accepted + " of " + changes.size() + " pending changes");
	}

	private String requestServerGeneratedId() throws IOException, JSONException {
		HttpURLConnection connection = post(serverAddress + "/ids", "");
		try {
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("No id from the server: HTTP " + connection.getResponseCode());
			}
			return new JSONObject(readAll(connection.getInputStream())).getString("id");
		} finally {
			connection.disconnect();
		}
	}

	private boolean send(String id, NavinaAppInformationBean bean) throws IOException {
		String kind;
		if (bean.hasSettingAsInformationSource()) {
			kind = "settings";
		} else if (bean.hasBowelEvaluationAsInformationSource()) {
			kind = "evaluations";
		} else {
			kind = "irrigations";
		}
		HttpURLConnection connection = post(serverAddress + "/" + id + "/" + kind, bean.getJSONMessage());
		try {
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				Log.w(CLASS_NAME, "Server did not accept " + kind + " message: HTTP " + status);
				return false;
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection post(String address, String body) throws IOException {
		byte[] data = body.getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		connection.setFixedLengthStreamingMode(data.length);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(data);
		out.close();
		return connection;
	}

	private static String readAll(InputStream in) throws IOException {
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		try {
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			scanner.close();
		}
	}
}
