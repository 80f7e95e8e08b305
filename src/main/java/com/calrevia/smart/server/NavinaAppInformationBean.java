/*
 * Packs one piece of app data (an irrigation with its device readings and problem answers, a
 * bowel-evaluation questionnaire, or a single setting change) into a JSON string for sending. Each
 * public constructor fixes the source kind, fills only the fields for that kind, and builds the
 * JSON once, so the bean is read-only afterwards. Callers check the kind with the
 * has…AsInformationSource methods before calling the kind-specific getters, which throw when asked
 * for a field of another kind. getJSONMessage and getReportValue work for any kind.
 */
package com.calrevia.smart.server;

import android.util.Log;

import com.calrevia.smart.device.ECUExtendedLogEntry;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.reports.ReportsManager;
import com.calrevia.smart.settings.Setting;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavinaAppInformationBean {

	public static String CLASS_NAME = NavinaAppInformationBean.class.getName();

	/**
	 * Set once, as the last step of each public constructor, to whatever the JSONObject held when
	 * building stopped, so a failure partway still leaves a partial message rather than null.
	 */
	private String jsonString = null;

	private INFORMATION_SOURCE infoSource = null;
	private String irrigationId = null;
	private String questionnaireId = null;
	private String settingKey = null;
	private Setting setting = null;
	private String reportValue = null;

	/**
	 * Only reached through this() from the public constructors, so each field not set by the
	 * chosen constructor stays null.
	 */
	private NavinaAppInformationBean() {

	}

	public NavinaAppInformationBean(Event event, ArrayList<Question> questions) {
		this();

		infoSource = INFORMATION_SOURCE.IRRIGATION;
		irrigationId = event.getCompositeId();

		JSONObject object = new JSONObject();

		// These hold the text of whichever question has the matching answer. If no question
		// matches, the empty string is passed on to ReportsManager.getProblemAnswers.
		String problemDuringIrrigationQuestionId = "";
		String problemsSinceLastIrrigationQuestionId = "";

		for (Question question : questions) {
			if (question.findAnswerWithText("didyouencounteranyproblemsduringthisirrigation") != null) {
				problemDuringIrrigationQuestionId = question.getText();
			}
			if (question.findAnswerWithText("didyouencounteranyproblemssincelastirrigation") != null) {
				problemsSinceLastIrrigationQuestionId = question.getText();
			}
		}

		try {
			object.put("id", event.getId());
			object.put(EventsManager.EventKey.date.toString(), event.getDate());
			object.put(EventsManager.EventKey.totalTime.toString(), event.getDeviceEvent().getTotalTime());
			object.put("instillationTime", event.getDeviceEvent().getIrrigationTime());
			// Derived rather than read: for example, a total time of 600 with an irrigation time
			// of 250 gives an evacuation time of 350.
			object.put("evacuationTime", event.getDeviceEvent().getTotalTime() - event.getDeviceEvent().getIrrigationTime());
			object.put(EventsManager.EventKey.maximumBalloonSize.toString(), event.getDeviceEvent().getMaximumBalloonSize());
			object.put(EventsManager.EventKey.settingsForWater1.toString(), event.getDeviceEvent().getSettingForWater1());
			object.put(EventsManager.EventKey.settingsForWater2.toString(), event.getDeviceEvent().getSettingForWater2());
			object.put(EventsManager.EventKey.settingsForMaximumWaterVolume.toString(), event.getDeviceEvent().getSettingsForMaximumWaterVolume());
			object.put(EventsManager.EventKey.settingsForMaxBalloonSize.toString(), event.getDeviceEvent().getSettingForMaxBalloonSize());
			object.put(EventsManager.EventKey.settingsCatheterType.toString(), event.getDeviceEvent().getSettingCatheterType());

			JSONArray flow = new JSONArray();
			int[] flowArray = event.getDeviceEvent().getWaterFlow();
			for (int i : flowArray) {
				flow.put(i);
			}
			object.put(EventsManager.EventKey.waterFlow.toString(), flow);

			JSONArray pressure = new JSONArray();
			int[] pressureArray = event.getDeviceEvent().getBalloonPressure();
			for (int i : pressureArray) {
				// Readings are capped rather than dropped, so the array keeps one entry per
				// sample: for example, 1250 is stored as 1000 and 800 stays 800.
				pressure.put(Math.min(i, 1000)); // Filter out pressures above 1000
			}
			object.put(EventsManager.EventKey.balloonPressure.toString(), pressure);

			if (event.getDeviceEvent() != null && event.getDeviceEvent().getBalloonPressure1Hz() != null) {
				pressure = new JSONArray();
				pressureArray = event.getDeviceEvent().getBalloonPressure1Hz();
				for (int i : pressureArray) {
					pressure.put(Math.min(i, 1000)); // Filter out pressures above 1000
				}
			}
			// When there is no 1 Hz data, `pressure` still holds the capped balloonPressure array
			// built above, and that array is written under this key too.
			object.put(EventsManager.EventKey.balloonPressure1Hz.toString(), pressure);

			if (event.getDeviceEvent() != null && event.getDeviceEvent().getLogData() != null) {
				JSONArray log = new JSONArray();
				for (ECUExtendedLogEntry ele : event.getDeviceEvent().getLogData()) {
					JSONArray entry = new JSONArray();
					entry.put(ele.flag);
					// Builds a 10-bit value from the two low bits of msb and all eight bits of
					// lsb. For example, msb 0x03 and lsb 0xFF give 1023, while msb 0x05 keeps only
					// its low bits 01 and gives 256 plus lsb.
					entry.put(((ele.msb & 0b11) << 8) + (ele.lsb & 0xff));
					log.put(entry);
				}
				object.put(EventsManager.EventKey.logData.toString(), log);
			} else {
				object.put(EventsManager.EventKey.logData.toString(), null);
			}

			object.put(EventsManager.EventKey.ecuVersion.toString(), event.getDeviceEvent().getECUVersion());
			object.put(EventsManager.EventKey.waterAmount.toString(), event.getDeviceEvent().getWaterAmountDuringTreatment());
			object.put(EventsManager.EventKey.averageFlowRate.toString(), event.getDeviceEvent().getAverageFlowRate());
			object.put(EventsManager.EventKey.maximumFlowRate.toString(), event.getDeviceEvent().getMaximumFlowRate());

			object.put(EventsManager.EventKey.satisfactionRating.toString(), event.getRating().getSatisfactionRating());
			object.put(EventsManager.EventKey.completeRating.toString(), event.getRating().getCompleteRating());

			int numberOfProblemsDuringIrrigation = event.getRating().getNumberOfProblemsDuringIrrigation();
			object.put(EventsManager.EventKey.numberOfProblemsDuringIrrigation.toString(), numberOfProblemsDuringIrrigation);

			if (numberOfProblemsDuringIrrigation > 0) {
				String problemAnswer = ReportsManager.getProblemAnswers(event.getCompositeId(), problemDuringIrrigationQuestionId, false);
				// The stored answers form one string separated by ';'. Each token is trimmed. Any
				// token that starts with "other" is replaced by the bare word "other", so its free
				// text is not sent.
				StringTokenizer tokenizer = new StringTokenizer(problemAnswer, ";");
				JSONArray duringArray = new JSONArray();
				// The array is added before it is filled. Later puts still show up in the output
				// because the object holds the array itself.
				object.put("problemsDuringIrrigationAnswers", duringArray);
				while (tokenizer.hasMoreElements()) {
					String answer = tokenizer.nextToken();
					if (!answer.trim().startsWith("other")){
						duringArray.put(answer.trim());
					} else {
						duringArray.put("other");
					}
				}
			}

			int numberOfProblemsSinceLastIrrigation = event.getRating().getNumberOfProblemsSinceLastIrrigation();
			object.put(EventsManager.EventKey.numberOfProblemsSinceLastIrrigation.toString(), numberOfProblemsSinceLastIrrigation);

			if (numberOfProblemsSinceLastIrrigation > 0) {
				String problemAnswer = ReportsManager.getProblemAnswers(event.getCompositeId(), problemsSinceLastIrrigationQuestionId, false);
				StringTokenizer tokenizer = new StringTokenizer(problemAnswer, ";");
				JSONArray beforeArray = new JSONArray();
				object.put("problemsSinceLastIrrigationAnswers", beforeArray);
				while (tokenizer.hasMoreElements()) {
					String answer = tokenizer.nextToken();
					if (!answer.trim().startsWith("other")){
						beforeArray.put(answer.trim());
					} else {
						beforeArray.put("other");
					}
				}
			}

			object.put(EventsManager.EventKey.bowelOpenings.toString(), event.getRating().getBowelOpenings());
			object.put(EventsManager.EventKey.bristolIndexOfBowelOpening.toString(), event.getRating().getBristolIndexOfBowelOpenings());

			String numIrrigations = ("" + ReportsManager.getNumIrrigations(event.getCompositeId()));
			if (numIrrigations != null) {
				// A count of exactly 4 is sent as "4+", and every other count is sent as its plain
				// number.
				if (numIrrigations.equals("4")) {
					numIrrigations += "+";
				}
			} else {
				numIrrigations = "-2";
			}
			object.put("numIrrigations", numIrrigations);

		} catch (Exception e) {
			Log.e(CLASS_NAME, "Failed to create JSON Object for irrigations: " + e.getMessage());
		}
		jsonString = object.toString();
	}

	/**
	 * The date doubles as the questionnaire id that getQuestionnaireId returns. The counts and
	 * score are copied through as strings.
	 */
	public NavinaAppInformationBean(String date, String nbdQuestions, String irrigationQuestions, String score, TreeMap<String, String> answers) {
		this();

		questionnaireId = date;

		infoSource = INFORMATION_SOURCE.BOWEL_EVALUATION;

		JSONObject object = new JSONObject();
		JSONArray questionnaireArray = new JSONArray();
		try {
			object.put("date", date);
			object.put("nbdQuestionsCompleted", nbdQuestions);
			object.put("irrigationQuestionsCompleted", irrigationQuestions);
			object.put("score", score);

			// Because answers is a TreeMap, the entries go out in key order. Keys ending in
			// "comment" are skipped, and each kept answer becomes its own one-entry object in the
			// array.
			for (Map.Entry<String, String> entry : answers.entrySet()) {
				if (!entry.getKey().endsWith("comment")) {
					JSONObject questionObject = new JSONObject();
					questionObject.put(entry.getKey(), entry.getValue());
					questionnaireArray.put(questionObject);
				}
			}
			object.put("questionnaire", questionnaireArray);
		} catch (Exception e) {
			Log.e(CLASS_NAME, "Failed to create JSON Object for bowel evaluation: " + e.getMessage());
		}
		jsonString = object.toString();
	}

	/**
	 * The JSON is keyed by the setting's display text, not by `key`. The key is kept separately
	 * for getSettingKey, and the raw value is kept for getReportValue.
	 */
	public NavinaAppInformationBean(Setting setting, String key, String value) {
		this();

		infoSource = INFORMATION_SOURCE.SETTINGS;

		JSONObject object = new JSONObject();
		try {
			object.put(setting.getText(), value);
		} catch (Exception e) {
			Log.e(CLASS_NAME, "Failed to create JSON Object for bowel evaluation: " + e.getMessage());
		}
		reportValue = value;
		jsonString = object.toString();

		this.setting = setting;
		settingKey = key;
	}

	public String getJSONMessage() {
		return jsonString;
	}

	public INFORMATION_SOURCE getInformationSource() {
		return infoSource;
	}

	public boolean hasSettingAsInformationSource() {
		return infoSource == INFORMATION_SOURCE.SETTINGS;
	}

	public boolean hasIrrigationAsInformationSource() {
		return infoSource == INFORMATION_SOURCE.IRRIGATION;
	}
	public boolean hasBowelEvaluationAsInformationSource() {
		return infoSource == INFORMATION_SOURCE.BOWEL_EVALUATION;
	}

	/**
	 * All four kind-specific getters follow this pattern: they throw IllegalAccessException unless
	 * the bean was built by the constructor for that kind.
	 */
	public String getIrrigationId() throws IllegalAccessException {
		if (infoSource != INFORMATION_SOURCE.IRRIGATION) {
			throw new IllegalAccessException("getIrrigationId() was called for a bean that was not initialized with a irrigation!");
		}
		return irrigationId;
	}

	public String getQuestionnaireId() throws IllegalAccessException {
		if (infoSource != INFORMATION_SOURCE.BOWEL_EVALUATION) {
			throw new IllegalAccessException("getQuestionnaireId() was called for a bean that was not initialized with a bowel evaluation!");
		}
		return questionnaireId;
	}

	public String getSettingKey() throws IllegalAccessException {
		if (infoSource != INFORMATION_SOURCE.SETTINGS) {
			throw new IllegalAccessException("getSettingKey() was called for a bean that was not initialized with a setting!");
		}
		return settingKey;
	}

	public Setting getSetting() throws IllegalAccessException {
		if (infoSource != INFORMATION_SOURCE.SETTINGS) {
			throw new IllegalAccessException("getSetting() was called for a bean that was not initialized with a setting!");
		}
		return setting;
	}

	/**
	 * Not guarded by kind. It returns null unless the bean was built from a setting.
	 */
	public String getReportValue() {
		return reportValue;
	}

	public enum INFORMATION_SOURCE {
		IRRIGATION, BOWEL_EVALUATION, SETTINGS
	}
}
