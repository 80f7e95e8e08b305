package com.calrevia.smart.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates as the app stores them: seconds since 1970.
 */
public class Date {

	/**
	 * The current time in seconds since 1970.
	 */
	public static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * The local date of a time given in milliseconds since 1970, as "yyyy-MM-dd".
	 */
	public static String getDateAsYyyyMmDd(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(millis));
	}
}
