package com.calrevia.smart;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Process-wide singleton. The context from the first getInstance call is kept, and later context
 * arguments are ignored.
 */
public class TranslationManager {

	private static final String CLASS_NAME = "TranslationManager";

	private static TranslationManager instance = null;
	private static Context context;

	/**
	 * The context is static, so calling this constructor directly replaces it for the shared
	 * instance too.
	 */
	public TranslationManager (Context c) {
		context = c;
	}

	public static synchronized TranslationManager getInstance (Context context) {
		if (instance == null) {
			instance = new TranslationManager(context);
		}
		return instance;
	}

	/**
	 * Return the translation of the passed string code
	 * If code is not a string code, return the code itself
	 */
	public String getString(String code) {
		String translation = "";
		String packageName = context.getPackageName();
		// Looks up a string resource by its name. A result of 0 means no such resource.
		int resID = context.getResources().getIdentifier(code , "string", packageName);
		if (resID == 0) {  // not a recognizable code - check to see if it's a recognizable country ...
			Locale loc = new Locale("", code);
			// An unknown code of exactly two letters is treated as a region code. For example,
			// "DE" yields the country name in the default locale.
			if (loc.getDisplayCountry() != null && !loc.getDisplayCountry().isEmpty() && code.length() == 2) {
				translation = loc.getDisplayCountry(); // true country name determined from passed 2-character code
			} else {
				translation = code; // send back the original passed-in value
			}
		} else {
			translation = getString(resID);
		}
		return translation;
	}

	public String getResourceEntryName(int id) {
		String result = "";
		try {
			if (id != 0) {
				result = context.getResources().getResourceEntryName(id);
			}
		} catch (Exception ex1) {
			Log.e(CLASS_NAME, "getResourceEntryName: No resource found for resId "+id);
		}
		return result;
	}

	/**
	 * Returns "" for id 0 or a missing resource instead of throwing.
	 */
	public String getString(int id) {
		String result = "";
		try {
			if (id != 0) {
				result = context.getString(id);
			}
		} catch (Exception ex1) {
			Log.e(CLASS_NAME, "getString: No resource found for resId "+id);
		}
		return result;
	}

	/**
	 * Returns the context value
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}
}
