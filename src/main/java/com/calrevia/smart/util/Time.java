package com.calrevia.smart.util;

public class Time {

	/**
	 * A time of day written as hhmm, to seconds since midnight; 1430 gives 52200.
	 */
	public static int secondsSinceMidnight(int hhmm) {
		return (hhmm / 100) * 3600 + (hhmm % 100) * 60;
	}
}
