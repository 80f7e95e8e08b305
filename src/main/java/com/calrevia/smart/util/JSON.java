package com.calrevia.smart.util;

import org.json.JSONObject;

public class JSON {

	/**
	 * The value of key as text (an object or array value as its JSON text), or "" when the object
	 * is null or has no such key.
	 */
	public static String getStringFromJsonObject(JSONObject obj, String key) {
		if (obj == null) {
			return "";
		}
		return obj.optString(key, "");
	}
}
