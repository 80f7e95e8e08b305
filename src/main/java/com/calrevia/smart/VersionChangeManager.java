/*
 * Runs one-time data migrations listed in the raw resource `versionchanges`, one name per line.
 * The names already applied are kept in a private app file. `applyVersionChanges` loads that set,
 * then reads each non-blank line that is not in the set. It runs the migration whose prefix the
 * line begins with and appends the line to the file, so that migration is skipped on later runs.
 * One migration rescores completed bowel evaluations against a fresh question set. The other
 * clears a stored diagnosis that no longer matches any radio option in the diagnosis setting.
 */
package com.calrevia.smart;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.calrevia.smart.bowel.BowelEvaluation;
import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.TreeSet;

public class VersionChangeManager {

	private final static String CLASS_NAME = VersionChangeManager.class.getSimpleName();
	// Beware the filename of the applied version changes cannot change between version updates.
	private final static String APPLIED_VERSION_CHANGES_FILE = "appliedVersionChanges.txt";
	
	// These values correspond to the names of methods in this class that can be applied to re-stitch data
	// or fix existing data to work better in an upgraded system.
	private static final String RECALCULATE_NBD_SCORES = "recalculateNBDScores";
	/**
	 * Matched by `startsWith`, and the whole line is recorded. So lines `recalculateNBDScores-a`
	 * and `recalculateNBDScores-b` would each run once. A line with neither prefix is neither run
	 * nor recorded.
	 */
	private static final String DIAGNOSIS_EXTENDED_UPGRADE = "diagnosisExtendedUpgrade";
	
	/**
	 * An exception from a migration stops the rest of the file. Changes recorded before it stay
	 * recorded, and the one that threw is not recorded, so it runs again on the next call.
	 */
	public static void applyVersionChanges(Context context) {

		TreeSet<String> appliedVersionChanges = getAlreadyAppliedVersionChanges(context);
		BufferedReader reader = null;
		String versionChangeName;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.versionchanges)));
			versionChangeName = null;
			do {
				versionChangeName = reader.readLine();
				// Trimming is used only for the blank check; the untrimmed line is looked up and
				// stored.
				if(versionChangeName != null && versionChangeName.trim().length() > 0 && !appliedVersionChanges.contains(versionChangeName)) {
				
					if(versionChangeName.startsWith(RECALCULATE_NBD_SCORES)){
						recalculateNBDScores(context);
						// Recorded only after the migration returns. `diagnosisExtendedUpgrade`
						// catches its own exceptions, so it returns and is recorded even when its
						// work failed.
						addAppliedVersionChange(context, versionChangeName);
					} else if(versionChangeName.startsWith(DIAGNOSIS_EXTENDED_UPGRADE)){
						diagnosisExtendedUpgrade(context);
						addAppliedVersionChange(context, versionChangeName);
					}
				}
			} while (versionChangeName != null);
		} catch (Exception e) {
			Log.e(CLASS_NAME, "Failed to apply version changes!", e);
		} finally {
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(CLASS_NAME, "Failed to close version changes stream!?", e);
				}
			}
		}		
	}
	
	/**
	 * If the file is missing, the set is empty and every listed change runs. For other read
	 * errors, the set holds whatever lines were read before the error.
	 */
	private static TreeSet<String> getAlreadyAppliedVersionChanges(Context context) {

		BufferedReader reader = null;
		TreeSet<String> result = new TreeSet<String>();
		String alreadyAppliedVersionChange = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(context.openFileInput(APPLIED_VERSION_CHANGES_FILE)));
			do {
				alreadyAppliedVersionChange = reader.readLine();
				if(alreadyAppliedVersionChange != null)
					result.add(alreadyAppliedVersionChange);
			} while(alreadyAppliedVersionChange != null);
			
		} catch (FileNotFoundException e) {
			// File may not be found because either an update has just been loaded
			// or because of the first run.  Because we can't tell in the code simply return an empty set
			// and continue on with loading update files.
			Log.i(CLASS_NAME, "Applied version changes not found! Could be ok if just upgraded.");
		} catch (Exception e2) {
			Log.e(CLASS_NAME, "Applied version changes could not be loaded.", e2);
		} finally {
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(CLASS_NAME, "Could not close applied changes file!", e);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * `MODE_APPEND` adds one line per call and never rewrites the file. A failure to open the file
	 * is only logged, so that change runs again on a later call.
	 */
	private static void addAppliedVersionChange(Context context, String appliedVersionChange) {
		
		PrintWriter writer = null;
		
		Log.i(CLASS_NAME, "Storing applied version change: "+appliedVersionChange);
		
		try {
			writer = new PrintWriter(context.openFileOutput(APPLIED_VERSION_CHANGES_FILE, Context.MODE_APPEND), false);
			writer.println(appliedVersionChange);
			writer.flush();
		} catch (FileNotFoundException e) {
			Log.e(CLASS_NAME, "Could not write applied changes file!");
		} finally {
			if(writer != null)
				writer.close();
		}
		
	}	
	
	/**
	 * `NBDQuestions.json` is read as the reference question set. For each evaluation whose
	 * completed flag is 1, its saved questions are loaded by composite id, merged with the
	 * reference through `copyAnswerValues` and rescored. The evaluation is rewritten only when the
	 * new score is non-null and the comparison finds it different. An empty list does nothing.
	 */
	private static void recalculateNBDScores(Context context){
		
		Log.i(CLASS_NAME, "Recalculating NBD Scores!");
		
		BowelManager bowelMgr = BowelManager.getInstance(context);
		QuestionsManager questionsMgr = QuestionsManager.getInstance(context);
		ArrayList<Question> nbdQuestions = bowelMgr.readQuestions("NBDQuestions.json"); // fresh copy of the questions, not from a user file, per se!
		bowelMgr.readEvaluations();
		ArrayList<BowelEvaluation> evaluations = bowelMgr.getEvaluations();
		
		if(evaluations.size() > 0){
			
			Log.i(CLASS_NAME, "Found evaluations whose score may need to be recalculated, recalculating...");
			
			for(BowelEvaluation evaluation : evaluations){
				// Only recalculate the completed evaluations.
				if(evaluation.getNbdQuestionsCompleted().intValue() == 1){
					
					Log.i(CLASS_NAME, "Evaluations "+evaluation.getDate()+" needs update, recalculating...");
					
					ArrayList<Question> evaluationQuestions = questionsMgr.readQuestions(evaluation.getCompositeId());
					evaluationQuestions = questionsMgr.copyAnswerValues(evaluationQuestions, nbdQuestions);
					Integer oldScore = evaluation.getScore();
					Integer newScore = evaluation.calculateScore(evaluationQuestions);
					
					if(oldScore != newScore && newScore != null){
						Log.i(CLASS_NAME, "Updating score on evaluation "+evaluation.getDate()+", from "+oldScore+" to "+newScore);
						bowelMgr.writeEvaluation(evaluation);
					}
					
				}
			}
		}
		
	}
	
	/**
	 * Only the first settings row whose key starts with the diagnosis key name is handled. A key
	 * with no stored setting is read as "prefix-value": for "abc-def", the separator is at index
	 * 3, the value is "def" and the setting is looked up under "abc".
	 */
	private static void diagnosisExtendedUpgrade(Context context){
		Log.i(CLASS_NAME, "diagnosisExtendedUpgrade running");
		SettingsManager settingsMgr = SettingsManager.getInstance(context);
		DataManager dataManager = DataManager.getInstance(context);
		Cursor cursor = null;
		String settingsTable = "settings";
		String settingsColumnKey = "key";
		try{
			
			cursor = dataManager.query(dataManager.getDbHelper().getDb(), settingsTable, null, settingsColumnKey+" LIKE '"+SettingsManager.SettingKey.diagnosis.toString()+"%'", null, null, null, null);

			if(cursor != null && cursor.moveToFirst()) {
				String settingKey = cursor.getString(cursor.getColumnIndex(settingsColumnKey));
				Setting setting = settingsMgr.getSetting(settingKey);
				String value = null;
				if(setting == null){
					// ok, try extracting the value from the key.
					int separatorIndex = settingKey.indexOf('-');
					// A key with no dash, or one ending in a dash, ends the method here; the
					// `finally` block still closes the cursor.
					if(separatorIndex == -1 || separatorIndex + 1 == settingKey.length()){
						Log.e(CLASS_NAME, "Found a key: "+settingKey+", but no setting??");
						return;
					}
					value = settingKey.substring(separatorIndex + 1);
					// so far so good, so peel off the suffix to get the real key.
					settingKey = settingKey.substring(0, separatorIndex);
					// If the suffix equals the prefix, as in "abc-abc", the value is dropped and
					// the setting stays null, so it is treated as unset.
					if(value.equals(settingKey)){
						value = null;
					} else {
						setting = settingsMgr.getSetting(settingKey);
					}
				} else {
					value = setting.getValue();
				}
				
				if(setting != null){ // The diagnosis has been set
					boolean found = false;
					// The stored value is kept if it equals the text of a radio option, either
					// directly among the options or inside a subform option. The label lets a
					// match in the inner loop leave both loops.
					loop: for(Setting optionSetting : setting.getOptions()){
						if("subform".equals(optionSetting.getType())){
							for(Setting subformSetting : optionSetting.getOptions()){
								if("radio".equals(subformSetting.getType()) && value.equals(subformSetting.getText())){
									Log.i(CLASS_NAME, "Preserving diagnosis: "+value);
									found = true;
									break loop;
								}
							}
						} else 
							if("radio".equals(optionSetting.getType()) && value.equals(optionSetting.getText())){
								Log.i(CLASS_NAME, "Preserving diagnosis: "+value);
								found = true;
								break loop;
						}	
					}
					// When no option matches, the value is set to null and written back.
					if(!found){
						Log.i(CLASS_NAME, "Diagnosis could not be found in the new diagnosis scale, erasing: "+value);
						setting.setValue(null);
						settingsMgr.writeSetting(setting);
					}
				} else {
					// The diagnosis hasn't been set, so just ignore it.
					Log.i(CLASS_NAME, "Diagnosis not previously set");
				}
				
			}
		} catch (Exception e){
			// Any exception is logged as a warning, and the method returns normally.
			Log.w(CLASS_NAME, e);
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}

	}

}
