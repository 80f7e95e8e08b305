/*
 * Keeps the app's settings in memory and in a SQLCipher database table named "settings". A JSON
 * definition file is parsed into a flat list of Setting objects, where each subform gets a marker
 * entry placed before its properties, and a map then links each SettingKey name to its entry in
 * that list. Stored key/value rows are read back into those entries, and when none exist the
 * in-memory values are written out instead. Settings with options hold a numeric option index in
 * memory but are stored as one row keyed "setting-option" with value "1", so putSetting and
 * writeSetting convert between the two forms.
 */
package com.calrevia.smart.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.Debug;
import com.calrevia.smart.util.Convert;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

	// Singleton
	private static SettingsManager instance;
	/**
	 * Creates the one shared instance on first call, and later calls ignore the context they pass.
	 * The constructor is public, and dm and settings are static, so any other instance built with
	 * it replaces the list and data manager this one uses.
	 */
	public static synchronized SettingsManager getInstance(Context context) {
		if  (instance == null) {
			instance = new SettingsManager(context);
		}
		return instance;
	}

	private static DataManager dm; 
	
	/**
	 * Text and Properties name the JSON fields that hold a subform's title and its array of
	 * property objects.
	 */
	public static final String Text = "text";
	public static final String Extra = "extra";
	private final String Properties = "properties";
	
	private final String CLASS_NAME = this.getClass().getName();

	private final String jsonSettingsFilename = "Settings.json"; 

	/**
	 * Flat list parsed from the JSON file, with each subform's marker entry followed by its
	 * properties. It is static, so it is shared by all instances and replaced wholesale by init
	 * and putSettings.
	 */
	private static ArrayList<Setting> settings;

	/**
	 * Maps exact SettingKey names to entries of settings. It holds references into that list, so
	 * it has to be rebuilt whenever the list is replaced.
	 */
	private HashMap<String, Setting> settingsMap = null;
	
	// The version of the Settings view will be saved togheter with the settings
	public enum SettingKey {
		/**
		 * Each name must match, ignoring case, the text of a setting in the JSON file. A name with
		 * no match is left out of settingsMap and makes writeSettings return false.
		 */
		username, dateofbirth, gender, diagnosis, diagnosis_sci_type, diagnosis_sci_level, 
		diagnosis_sci_asia, startbowelsymptoms, handfunction, mobility, bowelcaredependencies, tai, height, weight,
		taistartdate, taifrequency, taitimeofday, digitalstimulation, taireminder, cathetersize, minballoonsize, maxballoonsize,
		minwateramount, maxwateramount, minwaterflow, maxwaterflow, 
		nameofmedication, strengthdose, frequencyofdose, pincode,
		bowelevaluationfrequency, bowelevaluationtype, defaultrecipient, frequencyofreports, settingsVersion;
	}

	/**
	 * Text of the bowelevaluationtype option that initDefaultSettings selects and
	 * useBowelEvaluationTypeFull tests for.
	 */
	private final String BOWEL_EVALUATION_FULL	= "bowelevaluationtype_full";
	
	public static final String defaultPinCodeValue = "0000";
	
	/**
	 * Loads the definition and the stored values at once. The result of init is dropped here, so
	 * the instance alone does not show whether loading worked.
	 */
	public SettingsManager(Context context) {
		dm = DataManager.getInstance(context);
		
		settingsMap = new HashMap<String, Setting>();
		
		init(context);
	}

	public boolean init(Context context) {
		boolean success = false;
		settings = dictionaryFromJsonWithName(context, jsonSettingsFilename);
		if (settings.size() > 0) {
			initSettingsMap();
			
			// readSettings succeeds only when the table has at least one row, so a first run with
			// an empty table falls through to writeSettings, which seeds the database with the
			// values parsed from JSON.
			success = readSettings();
			if (success == false) {
				Debug.Log(CLASS_NAME, "init: readSettings() failed, calling writeSettings()");
				success = writeSettings();
				if (success == false) {
					Log.e(CLASS_NAME, "init: writeSettings() failed");
				}
			}
		}
		
		else {
			// With nothing parsed, the map is not rebuilt and the database is not touched.
			success = false;
			Log.e(CLASS_NAME, "init: No settings read from JSON file");
		}

		return success;
	}

	//Given a JSON file and a context, return an ArrayList of the settings found 
	private synchronized ArrayList<Setting> dictionaryFromJsonWithName(Context context, String jsonFilename) {
		ArrayList<Setting> settingsFromJson = new ArrayList<Setting>();

		// Read the file into a string
		String jsonString = DataManager.getInstance(context).readAllFileLines(context, jsonFilename);
		// A null string yields an empty list, which init treats as failure.
		if (jsonString == null) {
			Log.e(CLASS_NAME, "dictionaryFrom...: json string == null");
		}
		else {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonString);

				// Expects an object whose "subforms" array holds objects with a text title and a
				// properties array. Each property object becomes a Setting through its JSON
				// constructor.
				JSONArray subForms = jsonObject.getJSONArray("subforms");

				for (int i = 0; i < subForms.length(); i++) {
					JSONObject subForm = subForms.getJSONObject(i);
					String subformText = subForm.getString(Text);
					// Marker Setting built from "subforms" and the subform title. It precedes that
					// subform's properties, which keeps the grouping visible in the flat order.
					settingsFromJson.add(new Setting("subforms", subformText, "", ""));
					JSONArray properties = subForm.getJSONArray(Properties);
					for (int j = 0; j < properties.length(); j++) {
						JSONObject jsonItem = properties.getJSONObject(j);
						Setting item = new Setting(jsonItem);
						settingsFromJson.add(item);
					}
				}
			} catch (JSONException jsonException) {
				// Invalid settings file; keep the settings read so far
			}
		}

		return settingsFromJson;
	}

	public synchronized ArrayList<Setting> getSettings() {
		return settings;
	}

	/**
	 * Replaces the shared list and rebuilds the map from it. Values already stored in the database
	 * are not reloaded into the new entries.
	 */
	public synchronized void putSettings(ArrayList<Setting> settings) {
		SettingsManager.settings = settings;
		initSettingsMap();
	}

	/**
	 * Keys come from database rows: "name-option" for option settings, a bare name otherwise. Only
	 * the text before the first dash and the text between the first and second dash are used. A
	 * key such as "name-" splits into one part and is looked up whole, dash included.
	 */
	public synchronized Setting putSetting(String key, String value) {
		Setting setting = null;
		String settingKey, optionKey;
		
		if (key.contains("-")) {
			String[] keys = key.split("-");
			if (keys.length > 1) {
				settingKey = keys[0];
				optionKey = keys[1];
			}
			else {
				settingKey = key;
				optionKey = "";
			}
		}
		else {
			settingKey = key;
			optionKey = "";
		}

		setting = getSetting(settingKey);

		Debug.Log(CLASS_NAME, "putSetting: key=" + key + ", settingKey=" + settingKey + ", optionKey=" + optionKey + ", value=" + value);
		if (setting == null) {
			Log.e(CLASS_NAME, "putSetting: Key not found: " + key);
		}
		else {
			ArrayList<Setting> options = setting.getOptions();
			// Option values are a flat index counted in walk order: each top-level option takes
			// one number and its sub-options take the following numbers. With options [A, S(s1,
			// s2), B], A=0, S=1, s1=2, s2=3 and B=4, so key "name-s2" with value "1" sets the
			// value to "3".
			int optionCounter = options.size();
			if (optionCounter > 0) {
				int counter = -1;
				for (int i = 0; i < options.size(); i++) {
					ArrayList<Setting> subOptions = options.get(i).getOptions();
					counter++;
					Setting option = new Setting(options.get(i));
					// A row whose value is not 1 never selects its option, so such rows leave the
					// setting unchanged.
					if (option.getText().equalsIgnoreCase(optionKey) && Convert.StringToInt(value, 0) == 1) {
						setting.setValue(Integer.toString(counter));
						Debug.Log(CLASS_NAME, "putSetting: option found=" + option.getText() + ", value=" + setting.getValue());
						break;
					}
					else if (subOptions.size() > 0) {
						for (int j = 0; j < subOptions.size(); j++) {
							counter++;
							Setting subOption = new Setting(subOptions.get(j));
							if (subOption.getText().equalsIgnoreCase(optionKey) && Convert.StringToInt(value, 0) == 1) {
								setting.setValue(Integer.toString(counter));
								Debug.Log(CLASS_NAME, "putSetting: option found=" + subOption.getText() + ", value=" + setting.getValue());
								break;
							}
						}
					}
				}
			}
			else {
				Debug.Log(CLASS_NAME, "putSetting: no options, value=" + value);
				// Without options, the stored string is taken as it is.
				setting.setValue(value);
			}
			
			// The entry is already in the map under settingKey, so put returns that same entry and
			// the caller receives the updated Setting. When the name is unknown, the method
			// returns null.
			setting = settingsMap.put(settingKey, setting);
		}
		
		return setting;
	}
	
	public synchronized Setting getSetting(String key) {
		return settingsMap.get(key);
	}
	
	public synchronized boolean writeSettings() {
		boolean success = true;

		// Writes every SettingKey entry found in the list. A missing key makes the result false
		// but does not stop the remaining writes.
		SettingKey[] keys = SettingKey.values();
		for (SettingKey settingKey : keys) {
			Setting setting = findSetting(settingKey.toString());
			if (setting == null) {
				Debug.Log(CLASS_NAME, "writeSettings: Key not found: " + settingKey.toString());
				success = false;
			}
			else {
				writeSetting(setting);
			}
		}

		return success;
	}

	public synchronized boolean writeSetting(Setting setting) {
		boolean success = false;
		
		try {
			SQLiteDatabase db = dm.getDbHelper().getDb();
			
			ArrayList<Setting> settingsToWrite = new ArrayList<Setting>(); 
			
			ArrayList<Setting> options = setting.getOptions();
			if (options.size() > 0) {
				// This setting has options; Find the option that is selected
				int selectedOption = Convert.StringToInt(setting.getValue(), 0);
				
				// Remove the previous values in the database
				String where = "key LIKE ?";
				String[] whereArgs = new String[1];
				whereArgs[0] = setting.getText() + "-%";
				// Deletes this setting's earlier "name-option" rows first, so the newly selected
				// option replaces the old one in storage.
				dm.delete(db, "settings", where, whereArgs);
				
				// Find the option that is selected
				Setting option = Setting.getOption(options, null, selectedOption);
				// If no option sits at the index, the old rows are still deleted and nothing is
				// inserted, so the setting has no stored row while the method returns true.
				if (option != null) {
					// Write the correct value into the database and update the Setting 
					Setting newSetting = new Setting(option);
					// The stored key joins setting text and option text with a dash, which is the
					// form putSetting splits when reading back.
					newSetting.setText(setting.getText() + "-" + newSetting.getText());
					newSetting.setValue("1");
					settingsToWrite.add(newSetting);
					Debug.Log(CLASS_NAME, "writeSetting: option, key=" + newSetting.getText() + ", value=" + newSetting.getValue());
				}
			}
			else {
				settingsToWrite.add(setting);
				Debug.Log(CLASS_NAME, "writeSetting: no options, key=" + setting.getText() + ", value=" + setting.getValue());
			}

			success = true;
			for (Setting set : settingsToWrite) {
				String key = set.getText();
				String where = "key = ?";
				String[] whereArgs = new String[] { key };
				ContentValues values = new ContentValues();
				values.put("key", key);
				values.put("value", set.getValue());
				
				// Updates first and inserts only when no row matched, so repeated writes of a key
				// change its existing row instead of adding another.
				int rowsAffected = dm.update(db, "settings", values, where, whereArgs);
				if (rowsAffected <= 0) {
					// There were no entries; insert
					long rowId = dm.insert(db, "settings", values);
					if (rowId == -1) {
						Log.e(CLASS_NAME,"writeSetting: dm.insert() returned -1");
						success = false;
					}		
				}
			}
		} catch (SQLiteException exception) {
			Log.e(CLASS_NAME, "writeSetting: SQLiteException");
			exception.printStackTrace();
		}

		return success;
	}

	public synchronized boolean readSettings() {
		boolean success = false;

		try {
			SQLiteDatabase db = dm.getDbHelper().getDb();

			// Every row of the table is applied through putSetting. Rows whose name matches no
			// mapped entry are logged there and skipped.
			Cursor cursor = dm.query(db, "settings", null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String key = cursor.getString(cursor.getColumnIndex("key"));
						String value = cursor.getString(cursor.getColumnIndex("value"));
						// Becomes true as soon as one row exists, whether or not putSetting
						// accepted it. An empty table or a null cursor returns false.
						success = true;
						putSetting(key, value);
					} while(cursor.moveToNext());
				}
				
				cursor.close();
			}
		} catch (SQLiteException exception) {
			Log.e(CLASS_NAME, "readSettings: SQLiteException");
			exception.printStackTrace();
		}
		
		
		return success;
	}

	public synchronized void initSettingsMap() {
		// Clears the map first so entries from a replaced list do not linger. Only SettingKey
		// names are mapped, each to the first list entry whose text matches ignoring case, and the
		// map key keeps the enum's exact spelling, which getSetting's lookup requires.
		settingsMap.clear();
		
		SettingKey[] keys = SettingKey.values();
		for (SettingKey settingKey : keys) {
			String key = settingKey.toString();
			Setting setting = findSetting(key);
			if (setting == null) {
				Debug.Log(CLASS_NAME, "initSettingsMap: Key not found: " + key);
			}
			else {
				settingsMap.put(key, setting);
			}
		}
	}

	private synchronized Setting findSetting(String key) {
		Setting setting = null;
		
		// Linear, case-insensitive search over the list. The first match wins, and null means
		// there was no match.
		for (Setting element : settings) {
			if (element.getText().equalsIgnoreCase(key)) {
				setting= element;
				break;
			}
		}

		return setting;
	}	

	public synchronized void initDefaultSettings() {
		// If 'bowelevaluationtype' is not yet set
		Setting setting = getSetting(SettingKey.bowelevaluationtype.toString());
		if (setting != null) {
			// A value of "0" counts as unset here, so a stored choice of the first option is also
			// replaced by the full type.
			if ((setting.getValue() == null) || (setting.getValue().equals("0")) ||(setting.getValue().isEmpty() == true)) {
				String key = SettingKey.bowelevaluationtype.toString() + "-" + BOWEL_EVALUATION_FULL;
				// Selects the option through the same "name-option" path used when reading rows,
				// then stores it.
				Setting newSetting = putSetting(key, "1");
				writeSetting(newSetting);
			}
		}
	}

	public synchronized boolean isSettingDefined(SettingKey key) {

		// Only a missing entry or a null or empty value counts as undefined, so an option setting
		// at index "0" is defined.
		Setting setting = settingsMap.get(key.toString());
		if (setting == null) {
			Log.i(CLASS_NAME, "isSettingDefined(), setting was null! " + key);
			return false;
		} else {
			String value = setting.getValue();
			if (value == null) {
				Log.i(CLASS_NAME, "isSettingDefined(), value was null! " + key);
				return false;
			} else {
				if (value.isEmpty()) {
					Log.i(CLASS_NAME, "isSettingDefined(), value was empty! " + key);
					return false;
				} else {
					return true;
				}
			}
		}
	}
	
	public synchronized boolean areAllPersonalSettingsAreDefined() {
		// Checks nine personal fields in order and stops at the first undefined one, logging which
		// it was.
		if (false == isSettingDefined(SettingKey.username)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), Username not defined!");
			return false;
		} else if (false == isSettingDefined(SettingKey.dateofbirth)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), date of birth not defined!");
			return false;
		} else if (false == isSettingDefined(SettingKey.gender)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), gender not defined!");
			return false;
		} else if (false == isSettingDefined(SettingKey.diagnosis)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), diagnosis not defined!");
			return false;
		} else if (false == isSettingDefined(SettingKey.handfunction)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), handfunction not defined!");
			return false;
		} else if (false == isSettingDefined(SettingKey.mobility)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), mobility not defined!");
			return false;
		} else if (false == isSettingDefined(SettingKey.bowelcaredependencies)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), bowelcaredependencies not defined!");
			return false;
		} else if (false == isSettingDefined(SettingKey.height)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), height not defined!");
			return false;
		} else if (false == isSettingDefined(SettingKey.weight)) {
			Log.i(CLASS_NAME, "areAllPersonalSettingsAreDefined(), weight not defined!");
			return false;
		}

		return true;		
	}


	public synchronized boolean useBowelEvaluationTypeFull() {
		boolean result = false;
		
		Setting setting = getSetting(SettingKey.bowelevaluationtype.toString());
		if (setting != null) {
			ArrayList<Setting> options = setting.getOptions();
			// The position i counts only top-level options. An unparsable stored value counts as
			// 0.
			for(int i = 0; i < options.size(); i++) {
				if (options.get(i).getText().equalsIgnoreCase(BOWEL_EVALUATION_FULL)) {
					if (Convert.StringToInt(setting.getValue(), 0) == i) {
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	
	public boolean isMandatorySet() {
		// True when every mandatory setting whose condition holds has a value. Mandatory settings
		// whose condition fails are ignored, and an empty list gives true.
		for (Setting setting : settings) {
			if (setting.isMandatory() && isConditionMet(setting) && !setting.hasValue()) {
				return false;	
			}
		}
		return true;
	}
	
	public boolean isConditionMet(Setting setting) {
		if (!(setting.getCondition().length() == 0)) {
			// The controlling setting is named before the first underscore, and the condition is
			// met only when that setting's selected option has text equal to the whole condition.
			// For "x_y", setting "x" is looked up, its value is parsed as an option index, and the
			// option at that index must read exactly "x_y".
			String[] conditionArray = setting.getCondition().split("_");
			Setting conditionSetting = findSetting(conditionArray[0]);
			try {
				int conditionValueIndex = Integer.parseInt(conditionSetting.getValue());
				Setting conditionValue = Setting.getOption(conditionSetting.getOptions(), null, conditionValueIndex);
				String strCondition = conditionValue.getText();
				if (strCondition.equals(setting.getCondition())) {
					return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				Log.e(CLASS_NAME, "Exception when parsing value of " + conditionSetting.getText());
				return false;
			}
		} else {
			return true;
		}
	}
	
	public String getSettingValueText(String settingText) {
		Setting setting = getSetting(settingText);
		if (setting != null) {
			Integer ix = Integer.valueOf(setting.getValue());
			Integer counter = 0;
			// For multichoice settings, the stored value is read as a 1-based count over
			// selectable entries. Plain options count once, while subform options are skipped and
			// only their sub-options count. With [A, S(s1, s2), B], value 3 returns s2's text, and
			// 0 or a value past the end gives an empty string.
			if (setting.getType().equals("multichoice")) {
				for (Setting option : setting.getOptions()) {					
					if ("subform".equals(option.getType())) {				
						for (Setting subOption : option.getOptions()) {
							counter++;
							if (counter == ix) {
								return subOption.getText();
							}
						}
					} else {
						counter++;
						if (counter == ix) {						
							return option.getText();
						}
					}
				}
				return "";
			} else {
				// Other types return the stored value unchanged.
				return setting.getValue();
			}			
		} else {
			// An unknown name gives an empty string.
			return "";
		}
	}
}
