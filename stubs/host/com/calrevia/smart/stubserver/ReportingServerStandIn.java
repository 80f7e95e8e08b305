// Stand-in for the reporting server that server.NavinaServerCommunicationManager reports to: a
// small working replacement on 127.0.0.1 (an ephemeral port) over the JDK's HTTP server.
//   POST /ids        hands out a new id, answers {"id":"..."}
//   POST /id/kind    (kind: settings, evaluations, irrigations) accepts one JSON message for an
//                    id it handed out; 400 for a malformed message, 404 for an unknown id or path
// What it received is kept per id, to be read back with getReceived.
package com.calrevia.smart.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportingServerStandIn {

	private static final List<String> KINDS = Arrays.asList("settings", "evaluations", "irrigations");

	private final HttpServer server;
	private final Map<String, List<String>> received = new HashMap<String, List<String>>();

	public ReportingServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base address to give NavinaServerCommunicationManager.setServerAddress. */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The ids handed out so far. */
	public synchronized Set<String> getIds() {
		return new LinkedHashSet<String>(received.keySet());
	}

	/** The messages accepted for an id, in order, each as "kind json"; null for an unknown id. */
	public synchronized List<String> getReceived(String id) {
		List<String> messages = received.get(id);
		return (messages != null) ? new ArrayList<String>(messages) : null;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = readAll(exchange.getRequestBody());
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (!exchange.getRequestMethod().equals("POST")) {
			answer(exchange, 405, "{\"error\":\"POST only\"}");
		} else if (path.length == 2 && path[1].equals("ids")) {
			String id = UUID.randomUUID().toString();
			synchronized (this) {
				received.put(id, new ArrayList<String>());
			}
			answer(exchange, 200, "{\"id\":" + JSONObject.quote(id) + "}");
		} else if (path.length == 3 && KINDS.contains(path[2])) {
			int status;
			synchronized (this) {
				List<String> messages = received.get(path[1]);
				if (messages == null) {
					status = 404;
				} else if (!isJsonObject(body)) {
					status = 400;
				} else {
					messages.add(path[2] + " " + body);
					status = 200;
				}
			}
			answer(exchange, status, status == 200 ? "{}" : status == 404 ? "{\"error\":\"unknown id\"}" : "{\"error\":\"malformed message\"}");
		} else {
			answer(exchange, 404, "{\"error\":\"unknown path\"}");
		}
	}

	private static boolean isJsonObject(String text) {
		try {
			new JSONObject(text);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	private static String readAll(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
