package com.calrevia.smart.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers for the app's assets and report files.
 */
public class File {

	private static final String CLASS_NAME = "File";

	/**
	 * Reads the whole UTF-8 stream; every line ends with "\n". The stream is left open.
	 */
	public static String readAllLines(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Writes the bytes to the file at path, replacing what it held.
	 */
	public static void write(byte[] data, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the text to the file at path in the given charset: added at the end when append is
	 * true, replacing the file when false. A failure is logged.
	 */
	public static void append(String path, String text, boolean append, Charset charset) {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), charset);
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e(CLASS_NAME, "append: failed to write " + path, e);
		}
	}

	/**
	 * Deletes the file at path if there is one.
	 */
	public static void delete(String path) {
		new java.io.File(path).delete();
	}
}
