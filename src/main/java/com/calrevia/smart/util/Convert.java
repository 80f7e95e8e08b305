package com.calrevia.smart.util;

/**
 * Text to number conversions that fall back to a given value instead of throwing.
 */
public class Convert {

	/**
	 * Returns the whole number in the text, surrounding spaces ignored, or defaultValue when the
	 * text is null or does not parse; "12" gives 12, "abc" gives defaultValue.
	 */
	public static int StringToInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the number in the text, or defaultValue when the text is null or does not parse.
	 */
	public static double StringToDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * The part of a web address that depends on the language: the language code itself
	 * (e.g. "de"), or "com" for English or no language.
	 */
	public static String LanguageToUrlSuffix(String language) {
		if (language == null || language.isEmpty() || language.equalsIgnoreCase("en")) {
			return "com";
		}
		return language.toLowerCase(java.util.Locale.US);
	}
}
