/*
 * Stand-in for the PDF report generator service that MainMenuActivity posts its JSON report to (an
 * outside host): an HTTP service on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers a PDF
 * listing the report's irrigations and their values, made with Apache PDFBox, and 400 for a body
 * that is not a report. start() points the app's two generator address settings at it.
 */
package com.calrevia.smart.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportGeneratorStandIn {
	private static final int LinesPerPage = 50;

	/**
	 * Starts the service on a free port and sets the System properties PdfReportGeneratorAddress
	 * and PdfReportGeneratorDebugAddress, which MainMenuActivity reads, to its address.
	 */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/report", ReportGeneratorStandIn::handle);
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/report?key=YOUR_API_KEY";
		System.setProperty("PdfReportGeneratorAddress", address);
		System.setProperty("PdfReportGeneratorDebugAddress", address);
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			answer = pdf(new JSONObject(body).getJSONArray("irrigations"));
		} catch (JSONException e) {
			status = 400;
			answer = ("Not a report: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/pdf" : "text/plain");
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/**
	 * A heading line per irrigation, then one "key: value" line per value, 50 lines a page.
	 */
	private static byte[] pdf(JSONArray irrigations) throws IOException, JSONException {
		List<String> lines = new ArrayList<String>();
		lines.add("Report: " + irrigations.length() + " irrigations");
		for (int i = 0; i < irrigations.length(); i++) {
			JSONObject irrigation = irrigations.getJSONObject(i);
			lines.add("Irrigation " + (i + 1));
			for (Iterator<String> keys = irrigation.keys(); keys.hasNext();) {
				String key = keys.next();
				lines.add("    " + key + ": " + irrigation.get(key));
			}
		}

		try (PDDocument document = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			for (int first = 0; first < lines.size(); first += LinesPerPage) {
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(font, 11);
					content.setLeading(14);
					content.newLineAtOffset(50, 740);
					for (String line : lines.subList(first, Math.min(first + LinesPerPage, lines.size()))) {
						content.showText(line);
						content.newLine();
					}
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}
}
