/*
 * Models one configurable setting: a type, text, hint and string value, plus an optional JSON
 * "extra" object, child option settings, a mandatory flag and a condition string. Instances are
 * built empty, from fields, as copies, or from JSON in which options nest recursively into further
 * Setting objects. getOption walks a list of settings and their child options to find the n-th one
 * of a given type.
 */
package com.calrevia.smart.settings;

import android.util.Log;

import com.calrevia.smart.util.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting {

	private final String CLASS_NAME = getClass().getName();

	/**
	 * Orders keys by the strings that `base` maps them to, not by the keys themselves.
	 */
	private class ValueComparator implements Comparator<String> {

	    Map<String, String> base;
	    public ValueComparator(Map<String, String> base) {
	        this.base = base;
	    }

	    // Note: this comparator imposes orderings that are inconsistent with equals.    
	    public int compare(String a, String b) {
	        return base.get(a).compareTo(base.get(b));
	    }
	}

	public static final String INPUT_TAG = "input";
	public static final String MIN_TAG = "min";
	public static final String MAX_TAG = "max";

	private final String TYPE_TAG = "type";
	private final String TEXT_TAG = "text";
	private final String HINT_TAG = "hint";
	private final String VALUE_TAG = "value";
	private final String EXTRA_TAG = "extra";
	private final String OPTIONS_TAG = "options";
	private final String MANDATORY_TAG = "mandatory";
	private final String CONDITION_TAG = "condition";

	private String type = "";
	private String text = "";
	private String hint = "";

	private JSONObject extra = new JSONObject();
	private ArrayList<Setting> options = new ArrayList<Setting>();
	private String value = "";

	private String mandatory = "";
	private String condition = "";
	
	public Setting() {
	}

	/**
	 * The options are deep-copied, but the copy shares the same `extra` JSONObject as the source,
	 * so a change to one's extra shows in both.
	 */
	public Setting(Setting setting) {
		this.type = setting.type;
		this.text = setting.text;
		this.hint = setting.hint;
		this.value = setting.value;
		this.extra = setting.extra;
		this.mandatory = setting.mandatory;
		this.condition = setting.condition;

		for (int i=0; i<setting.options.size(); ++i) {
			this.options.add(new Setting(setting.options.get(i)));
		}
	}

	public Setting(String type, String text, String hint, String value) {
		this.type = type;
		this.text = text;
		this.hint = hint;
		this.value = value;
	}

	/**
	 * The extra tag is read as a string and parsed again. If parsing fails, extra stays an empty
	 * object. A missing options array leaves the list empty, and an option entry that is not an
	 * object is logged and skipped.
	 */
	public Setting(JSONObject obj) {
		this.type = JSON.getStringFromJsonObject(obj, TYPE_TAG);
		this.text = JSON.getStringFromJsonObject(obj, TEXT_TAG);
		this.hint = JSON.getStringFromJsonObject(obj, HINT_TAG);
		this.value = JSON.getStringFromJsonObject(obj, VALUE_TAG);
		String extraString = JSON.getStringFromJsonObject(obj, EXTRA_TAG);

		mandatory = JSON.getStringFromJsonObject(obj, MANDATORY_TAG);
		condition = JSON.getStringFromJsonObject(obj, CONDITION_TAG);

		try {
			extra = new JSONObject(extraString);
		} catch (JSONException e1) {
		}
		try {
			JSONArray jsonOptions = obj.getJSONArray(OPTIONS_TAG);
			options = new ArrayList<Setting>();
			for (int i = 0; i < jsonOptions.length(); i++) {
				try {
					JSONObject jsonOption = jsonOptions.getJSONObject(i);
					options.add(new Setting(jsonOption));
				} catch (JSONException e) {
					Log.e(CLASS_NAME, "Failed to get option JSON object");
				}
			}
		} catch (JSONException e) {
		}
	}

	public String getType() {
		return type;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public String getHint() {
		return hint;
	}

	public JSONObject getExtra() {
		return extra;
	}

	public ArrayList<Setting> getOptions() {
		return options;
	}
	
	/**
	 * Counts matches across a flattened list. A matching group with options takes one index
	 * itself, then each matching child takes the next index, but only children are ever returned.
	 * For example, with [A, G(B, C)], all of the given type, index 0 gives A, 2 gives B, 3 gives
	 * C, and 1 gives an empty Setting. A null type matches everything.
	 */
	public static Setting getOption(ArrayList<Setting> optionList, String type, int howManyth) {
		int count = 0;
		for (Setting setting : optionList) {
			if (setting.getOptions().size() > 0) {
				if (type == null || setting.getType().equalsIgnoreCase(type)) {
					++count;
					for (Setting option : setting.getOptions()) {
						if (type == null || option.getType().equalsIgnoreCase(type) ) {
							if (count++ == howManyth)
								return option;
						}
					}
				}
			} else {
				if (type == null || setting.getType().equalsIgnoreCase(type))
					if (count++ == howManyth)
						return setting;
			}
		}
		// An empty Setting is returned, never null, when no match is found.
		return new Setting();
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	public boolean isMandatory() {
		// "true" matches in any letter case. Empty or any other text counts as not mandatory.
		return mandatory.toLowerCase().equals("true");
	}
	
	public String getCondition() {
		return condition;
	}
	
	public boolean hasValue() {
		// Both the empty string and "0" count as having no value.
		return (value.length() > 0 && !value.equals("0"));
	}
}
