/*
 * Builds patient reports from stored irrigation events and bowel evaluations. It writes a JSON
 * report to a file in the app's external files directory, and it returns two CSV texts as strings.
 * The manager singletons it uses are static fields fetched once from the application instance,
 * while the constructor sets the shared static context that getPath and getFilename need. The CSV
 * builders read stored answers through the questions manager under tags made of an event or
 * evaluation composite id, and flatten them into single columns. reminderActivated keeps a
 * report-reminder flag and a last-reminder date in system parameters, using the frequency map
 * built at construction.
 */
package com.calrevia.smart.reports;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.Debug;
import com.calrevia.smart.R;
import com.calrevia.smart.Reminder;
import com.calrevia.smart.SmartApplication;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.bowel.BowelEvaluation;
import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventRating;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.events.EventsManager.EventKey;
import com.calrevia.smart.questions.Answer;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.util.Convert;
import com.calrevia.smart.util.Date;
import com.calrevia.smart.util.File;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsManager {

	/**
	 * Used as the log tag for Debug and Log calls.
	 */
	private final String CLASS_NAME = this.getClass().getName();
	/**
	 * Joined to the external files path by getFilename, so the JSON report always overwrites the
	 * same file.
	 */
	private final String reportFilename = "Report";
	private final String irrigationTag = "irrigation";
	private final String irrigationsTag = "irrigations";

	/**
	 * Every constructor call replaces this shared context, and getPath dereferences it, so getPath
	 * needs an instance to have been built first.
	 */
	private static Context context = null;
	/**
	 * Question id appended to an irrigation id by getNumIrrigations to find the stored "more than
	 * one irrigation" answers.
	 */
	private static final String numberIrrigationsDuringIrrigation = "question6";
	/**
	 * These managers come from the application instance when the class loads, not from the context
	 * passed in, which lets the static methods below use them without an instance.
	 */
	private static QuestionsManager qm = QuestionsManager.getInstance(SmartApplication.getInstance());
	private static TranslationManager tm = TranslationManager.getInstance(SmartApplication.getInstance());
	private static DataManager dm = DataManager.getInstance(SmartApplication.getInstance());
	private static SettingsManager sm = SettingsManager.getInstance(SmartApplication.getInstance());
	private static EventsManager em = EventsManager.getInstance(SmartApplication.getInstance());
	private static BowelManager bm = BowelManager.getInstance(SmartApplication.getInstance());
	/**
	 * Maps each frequency-of-reports option id to an interval in seconds, and is handed to
	 * Reminder.shouldBeActivated.
	 */
	private HashMap<String, Integer> reminderFrequencyMap = null;
	
	// Singleton Implementation
	private static ReportsManager instance = null;

	/**
	 * Public despite the singleton; each call also overwrites the static context used by every
	 * existing instance.
	 */
	public ReportsManager(Context context) {
		ReportsManager.context = context;
		reminderFrequencyMap = new HashMap<String, Integer>();
		initReminderFrequencyMap();
	}

	/**
	 * Lazily creates the single instance, and the context passed to any later call is ignored.
	 */
	public static synchronized ReportsManager getInstance(Context context) {
		if (instance == null)
			instance = new ReportsManager(context);

		return instance;
	}
	
	/**
	 * Returns true only when the reminder switches from inactive to active, for example when a
	 * reminder is due and the stored flag is false. If a reminder is due but already active,
	 * nothing is written and false is returned, and if none is due the flag is cleared and false
	 * is returned.
	 */
	public boolean reminderActivated() {
		boolean reminderActivated = false;
		
		boolean reportReminderActive = dm.readSysParamAsBoolean(DataManager.SysParamKey.reportReminderActive, new Boolean(false));
		
		boolean activate = Reminder.shouldBeActivated(	sm, 
														SettingsManager.SettingKey.frequencyofreports,
														reminderFrequencyMap,
														dm,
														DataManager.SysParamKey.lastReportReminderDate);
		
		if (activate) {
			if (!reportReminderActive) {
				// Only activate if one is not already active
				dm.writeSysParam(DataManager.SysParamKey.reportReminderActive, new Boolean(true));
				// The stored date is what Reminder.shouldBeActivated reads through
				// lastReportReminderDate next time, so it restarts the interval from now.
				long now = Date.now();
				dm.writeSysParam(DataManager.SysParamKey.lastReportReminderDate, now);
				Debug.Log(CLASS_NAME, "reminderActivated: " + DataManager.SysParamKey.lastReportReminderDate.toString() + "=" + now);
				reminderActivated = true;
			}
		}
		else {
			if (reportReminderActive)
				dm.writeSysParam(DataManager.SysParamKey.reportReminderActive, new Boolean(false));
		}
		
		return reminderActivated;
	}

	/**
	 * Builds an object with a single "irrigations" array, writes its indented text to the report
	 * file and returns the same text. A JSONException is printed and null is returned, and if it
	 * happens before the text is made the old file is left in place.
	 */
	public String createJsonReport() {
		String jsonReport = null;
		Charset utf16 = null;
		try {
			try {
				// This names Java's UTF-16 little-endian charset with a byte order mark, and if
				// the platform lacks it the default charset is used and the failure is logged.
				utf16 = Charset.forName("x-UTF-16LE-BOM");
			} catch (Exception e) {
				utf16 = Charset.defaultCharset();
				Log.e(CLASS_NAME, "Failed to get a UTF-16 charset for encoding reports! Sending in default charset: " + utf16, e);
			}
			
			JSONObject reportJson = new JSONObject();

			// Add irrigation data
			JSONArray irrigationsJson = createIrrigations();
			reportJson.put(irrigationsTag, irrigationsJson);

			// Create the report file
			String filename = getFilename();
			// Deleting first means the append starts on an empty file instead of adding to the
			// previous report.
			File.delete(filename);
			// The argument 2 indents each nesting level by two spaces.
			jsonReport = reportJson.toString(2);
			File.append(filename, jsonReport, false, utf16);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonReport;
	}

	/**
	 * Returns a header row of translated labels followed by one row per event from getAllEvents,
	 * with 18 comma-separated columns in each row. Every row ends with a newline, including the
	 * last one.
	 */
	public String createIrrigationsAsCsv() {
		String separator = ",";
		String EOL = "\n";

		String no = tm.getString(R.string.number);
		String serial = tm.getString(R.string.serial);
		String date = tm.getString(R.string.date);
		String totaltime = tm.getString(R.string.totaltime);
		String balloonSize = tm.getString(R.string.maximumballoonsize);
		String amount = tm.getString(R.string.wateramount);
		String flowRate = tm.getString(R.string.averageflowrate);
		String maxFlowRate = tm.getString(R.string.maximumflowrate);
		String satisfaction = tm.getString(R.string.satisfactionrating);
		String feeling = tm.getString(R.string.completerating);
		String problemsDuringNumber = tm.getString(R.string.numberofproblemsduringirrigation);
		String problemsDuringError = tm.getString(R.string.problemsduring);
		String problemsSinceNumber = tm.getString(R.string.numberofproblemssincelastirrigation);
		String problemsSinceError = tm.getString(R.string.problemsafter);
		String bowelMovements = tm.getString(R.string.bowelopenings);
		String bowelIndex = tm.getString(R.string.bristolindexofbowelopening);
		String numberIrrigationsInfo = tm.getString(R.string.didyouirrigatemorethanonceinthisepisode);
		String comment = tm.getString(R.string.comment);
		String problemIdDuringIrrigationLabel = "";
		String problemIdSinceLastIrrigationLabel = "";

		// Find the question ids used for the problem columns
		for (Question question : em.getQuestions()) {
			if (question.findAnswerWithText("didyouencounteranyproblemsduringthisirrigation") != null) {
				problemIdDuringIrrigationLabel = question.getText();
			}
			if (question.findAnswerWithText("didyouencounteranyproblemssincelastirrigation") != null) {
				problemIdSinceLastIrrigationLabel = question.getText();
			}
		}
		
		// The header order must match the order of values built for each row below, or the columns
		// shift.
		String output = "" 
				+ no + separator 
				+ serial + separator 
				+ date + separator 
				+ totaltime + separator 
				+ balloonSize + separator 
				+ amount + separator 
				+ flowRate + separator 
				+ maxFlowRate + separator 
				+ satisfaction + separator 
				+ feeling + separator 
				+ problemsDuringNumber + separator 
				+ problemsDuringError + separator 
				+ problemsSinceNumber + separator 
				+ problemsSinceError + separator 
				+ bowelMovements + separator 
				+ bowelIndex + separator 
				+ numberIrrigationsInfo + separator 
				+ comment + EOL;

		List<Event> irrigationCollection = em.getAllEvents();
		for (Event irrigation : irrigationCollection) {		
			DeviceEvent deviceEvent = irrigation.getDeviceEvent();
			EventRating rating = irrigation.getRating();
			String irrigationId = irrigation.getCompositeId();

			// Replace any \r, \n and comma with a space to keep everything in one column
			String commentOut = rating.getComment().replace("\r", " ").replace("\n", " ").replace(",", " ");
			
			// The stored date is in seconds, hence the multiplication by 1000L to get
			// milliseconds. Total time is divided with integers, so 150 gives 2. The average flow
			// is rounded, so 12.5 gives 13. The two since-last-irrigation columns are filled only
			// when getProblemsCopied is 1, otherwise they are empty but their separators remain.
			// Negative bowel-opening counts are written as 0.
			output += ""
					+ deviceEvent.getNumber().toString() + separator
					+ "S:" + irrigation.getSerialNumber() + separator
					+ Date.getDateAsYyyyMmDd(irrigation.getDate()*1000L) + separator
					+ String.valueOf(deviceEvent.getTotalTime().intValue()/60) + separator
					+ deviceEvent.getMaximumBalloonSize().toString() + separator
					+ deviceEvent.getWaterAmountDuringTreatment().toString() + separator
					+ Math.round(deviceEvent.getAverageFlowRate().floatValue()) + separator
					+ deviceEvent.getMaximumFlowRate().toString() + separator
					+ rating.getSatisfactionRating().toString() + separator
					+ rating.getCompleteRating().toString() + separator
					+ rating.getNumberOfProblemsDuringIrrigationDisplay().toString() + separator
					+ getProblemAnswers(irrigationId, problemIdDuringIrrigationLabel, true) + separator
					+ (rating.getProblemsCopied() == 1 ? rating.getNumberOfProblemsSinceLastIrrigationDisplay().toString() : "") + separator
					+ (rating.getProblemsCopied() == 1 ? getProblemAnswers(irrigationId, problemIdSinceLastIrrigationLabel, true) : "") + separator
					+ (rating.getBowelOpenings() > 0 ? rating.getBowelOpenings() : 0) + separator
					+ rating.getBristolIndexOfBowelOpenings().toString() + separator
					+ getNumberIrrigationsInfo(irrigationId) + separator
					+ commentOut + EOL;
		}
		
		// Should handle non-standard unicode dashes and convert them to a basic dash.
		String pattern = "\\p{Pd}";
		String dash = "-";
		// \p{Pd} matches any Unicode dash punctuation, such as an en dash, and the replacement
		// covers headers and values alike.
		return output.replaceAll(pattern, dash);
	}
	
	/**
	 * Columns are Number, Date, one per NBD question and NBD Score, followed by one per irrigation
	 * question when the full evaluation type is set. Rows are numbered from 1 because count is
	 * pre-incremented.
	 */
	public String createEvaluationsAsCsv() {
		String output = "";
		String EOL = "\n";
		
		final boolean fullBowelEval = sm.useBowelEvaluationTypeFull();
		
		// Determine evaluation column names
		ArrayList<Question> questionsEval = bm.readQuestions(BowelManager.NbdQuestionsFilename);
		// Read even when the short format is chosen, though then it is not used.
		ArrayList<Question> questionsEvalMore = bm.readQuestions(BowelManager.IrrigationQuestionsFilename);
		
		String no = "Number";
		String date = "Date";
		String nbdScore = "NBD Score";
		if (fullBowelEval)
			output = String.format("%s,%s,%s,%s,%s\n", 
						no, date, createEvaluationHeader(questionsEval), nbdScore, createEvaluationHeader(questionsEvalMore));
		else
			output = String.format("%s,%s,%s,%s\n", no, date, createEvaluationHeader(questionsEval), nbdScore);
		
		int count = 0;

		// Grab the list of evaluations
		bm.readEvaluations();
		
		List<BowelEvaluation> evaluations = bm.getEvaluations();
		for (BowelEvaluation evaluation : evaluations) {
			//find the question text for this evaluation
			ArrayList<Question> questions = qm.readQuestions(evaluation.getCompositeId());

			if (fullBowelEval) {
				output += String.format("%d,%s,%s,%d,%s" + EOL, 
										++count, 
										Date.getDateAsYyyyMmDd(evaluation.getDate()*1000L), 
										createEvaluationAsCsv(evaluation, questionsEval, questions), 
										evaluation.getScore(), 
										createEvaluationAsCsv(evaluation, questionsEvalMore, questions)); 
			}
			else
				output += String.format("%d,%s,%s,%d" + EOL, 
										++count, 
										Date.getDateAsYyyyMmDd(evaluation.getDate()*1000L), 
										createEvaluationAsCsv(evaluation, questionsEval, questions), 
										evaluation.getScore());
		}
		
		// Should handle non-standard unicode dashes and convert them to a basic dash.
		String pattern = "\\p{Pd}";
		String dash = "-";
		// Applies the same dash normalisation as the irrigations CSV.
		return output.replaceAll(pattern, dash);
	}
	
	/**
	 * Gives the external files directory followed by "/Report", which is the path createJsonReport
	 * deletes and rewrites.
	 */
	public String getFilename() {
		return getPath() + "/" + reportFilename;
	}
	
	public String getPath() {
		return context.getExternalFilesDir(null).toString();
	}
	
	/**
	 * Joins the translated question texts with commas, replacing commas inside each text with
	 * spaces so that each text stays one column. A single pass then turns each pair of spaces into
	 * one, so "a  b" becomes "a b".
	 */
	private String createEvaluationHeader(ArrayList<Question> questions) {
		String header = "";
		
		for (Question question : questions) {
			if (!header.isEmpty())
				header += ",";
			
			header += tm.getString(question.getText()).replace(",", " ").replace("  ", " ");
		}
		
		return header;
	}
	
	/**
	 * Produces one column per template question, filled from the stored questions whose text the
	 * template text contains, and empty when none match. The answer type flags come from the
	 * template's answers, not the stored ones. If several stored questions match, a rating or
	 * stepper column keeps the last match's value, while selected options keep adding to the
	 * column.
	 */
	private String createEvaluationAsCsv(BowelEvaluation evaluation, ArrayList<Question> questions, ArrayList<Question> questionsAll) {
		String evalCsv = "";
		boolean skipSeparator = true;
		
		// One column per question, filled with the matching stored answers
		for (Question question : questions) {
			String answerText = "";
			for (Question questionAll : questionsAll) {
				if (question.getText().contains(questionAll.getText())) {
					
					// Rating and stepper answers are taken by their value
					boolean singleValueAnswer = false;
					boolean multiValueAnswer = false;
					
					// Set the answer type flags as necessary
					for (Answer answerAll : question.getAnswers()) {
						// For rating or stepper questions, only the first stored answer's value is
						// taken.
						if (answerAll.getType().equalsIgnoreCase("rating") || answerAll.getType().equalsIgnoreCase("stepper")) {
							singleValueAnswer = true;
						}
						if (answerAll.getType().equalsIgnoreCase("checkbox") || answerAll.getType().equalsIgnoreCase("radio")) {
							multiValueAnswer = true;
						}
					}
						
					for (Answer answer : questionAll.getAnswers()) {
						if (singleValueAnswer) {
							answerText = answer.getValue();
								break;
						}
						else {
							// We need to look at fields with a value of 1 
							if (answer.getValue().equalsIgnoreCase("1")) {
								// The option name is the last underscore-separated token, so an id
								// such as "e1_q2_-x3-often" gives "-x3-often", which parseText
								// turns into "often" before it is translated.
								String[] tokens = answer.getCompositeId().split("_");
								if (tokens.length > 0) {
									String optionName = tokens[tokens.length-1];
									if (!answerText.isEmpty())
										answerText += ";";
									answerText += tm.getString(parseText(optionName));
								}
								
								// Only checkbox and radio questions collect more than one answer
								if (!multiValueAnswer)
									break;
							}
						}
					}
				}
			}
			
			if (skipSeparator)
				skipSeparator = false;
			else
				evalCsv += ",";
			evalCsv += answerText; 
		}
			
		return evalCsv;
	}
	
	// Strips a leading "-x<id>-" prefix from an answer id.
	private String parseText(String answerId) {
		// For example, "-x12-daily" gives "daily", while "-x12" has no second dash and is returned
		// unchanged, and null or empty input is returned as it is.
		if (answerId != null && !answerId.isEmpty()) {
			if (answerId.startsWith("-x")) {
				String stripped = answerId.substring(2);
				int pos = stripped.indexOf("-");
				if (pos > -1)
					answerId = stripped.substring(pos+1);
			}
		}
			
		return answerId;
	}
	
	@SuppressWarnings("null")
	public static String getProblemAnswers(String irrigationId, String questionId, boolean english) {
		String problemAnswerNames = "";
		String problemIrrigationTag = irrigationId + "_" + questionId;
		ArrayList<Question> problemAnswers = qm.readQuestions(problemIrrigationTag);
		
		if (problemAnswers.size() > 0) {
			String comment = "";
			boolean otherSelected = false;
			boolean yesSelected = false;
			Question question = problemAnswers.get(0); // assume first one is the question?
			
			List<Answer> ansCollection = question.getAnswers();
			for (Answer resp : ansCollection) {
				String[] tokens = resp.getCompositeId().split("_");
				if (tokens.length > 0) {
					String responseId = tokens[tokens.length-1];
					String responseValue = resp.getValue();
					if (responseId.equalsIgnoreCase("no")) {
						continue;
					}
					else if (responseId.equalsIgnoreCase("comment")) {
						comment = responseValue;
					}
					else if (responseValue.equalsIgnoreCase("0")) {
						continue;
					}
					else if (responseId.equalsIgnoreCase("yes")) {
						yesSelected = true;
					}
					else if (responseId.equalsIgnoreCase("other")) {
						otherSelected = true;
					}
					else {
						if (!problemAnswerNames.isEmpty())
							problemAnswerNames += " ";
						
						// Use lookup to get the text of the selected option
							Question infoQuestion = em.getQuestionsMap().get(questionId);
							// The value is treated as an option index, and only indices above zero
							// add anything. An index at or past the end of the option list adds
							// the id without an option text.
							int index = Convert.StringToInt(responseValue, -1);
							if (index > 0) {
								if (infoQuestion.getAnswersMap() != null && infoQuestion.getAnswersMap().get(responseId) != null) {
									ArrayList<Answer> problemsList = infoQuestion.getAnswersMap().get(responseId).getOptions();
									String problemAnswer = "";
									if (problemsList != null && index < problemsList.size()) {
										Answer individualProblemAnswer = problemsList.get(index);
										if (individualProblemAnswer != null) {
											problemAnswer = individualProblemAnswer.getText();
										}
									}
									if (english) {
										problemAnswerNames += tm.getString(responseId) + (!problemAnswer.isEmpty() ? "_" + tm.getString(problemAnswer) : "") + ";";
									}
									else {
										problemAnswerNames += responseId  + (!problemAnswer.isEmpty() ? "_" + problemAnswer : "") + ";";
									}
								}
							}
						// Trimming removes the space added ahead of an entry that contributed
						// nothing, as well as the trailing space.
						problemAnswerNames = problemAnswerNames.trim();
					}
				}
			}
			if (otherSelected) {
				if (!problemAnswerNames.isEmpty())
					problemAnswerNames += " ";
				problemAnswerNames = (english ? problemAnswerNames + tm.getString("other") : problemAnswerNames + "other") + ": " + comment;
			}
			//Ensure no commas in string
			problemAnswerNames= problemAnswerNames.replace(",", " ");
			//Ensure no \n in the string
			problemAnswerNames= problemAnswerNames.replace("\n", " ");		
			//Replace two spaces with one space
			problemAnswerNames= problemAnswerNames.replace("  ", " ");	
			//Ensure no space at beginning of string
			problemAnswerNames= problemAnswerNames.trim();
			// The collected text is dropped unless the "yes" answer was chosen, so a "no" reply
			// always yields an empty column.
			if (!yesSelected) {
				problemAnswerNames = "";
			}
		}

		return problemAnswerNames;
	}
	
	//return number of irrigations from response to question 6
	public static int getNumIrrigations(String irrigationId) {
		int numIrrigations = -2;  // "-1" is used as a valid number of irrigations value.   0 - 4 so -2 is an invalid starting value
		String problemIrrigationTag = irrigationId + "_" + numberIrrigationsDuringIrrigation;
		ArrayList<Question> irrigationAnswers = qm.readQuestions(problemIrrigationTag);
		
		if (irrigationAnswers.size() > 0) {
			Question question = irrigationAnswers.get(0); 
			String responseId = "";
			String responseValue = "";

			List<Answer> ansCollection = question.getAnswers();
			for (Answer resp : ansCollection) {
				String[] tokens = resp.getCompositeId().split("_");
				if (tokens.length > 0) {
					responseId = tokens[tokens.length-1];
					responseValue = resp.getValue();
					if (responseValue.equalsIgnoreCase("1")) {
						if (responseId.equalsIgnoreCase("no")) {
							return -1;
						}
						else if (responseId.equalsIgnoreCase("yes")) {
							numIrrigations = 0;
						}
						else if (responseId.equalsIgnoreCase("two")) {
							return 2;
						}
						else if (responseId.equalsIgnoreCase("three")) {
							return 3;
						}
						else if (responseId.equalsIgnoreCase("fourplus")) {
							return 4;
						}
					}
				}
			}
		}
		
		return numIrrigations;
	}
	
	//return string of response to question 6 to populate Irrigations table
	private static String getNumberIrrigationsInfo(String irrigationId) {
		String numberIrrigationsInfo = "";
		int numIrrigations = getNumIrrigations(irrigationId);
		
		// -2 leaves it empty; -1 gives the "no" text; any other count gives the "yes" text followed by
		// the number, such as the "yes" text plus 3.
		if (numIrrigations != -2) { 
			if (numIrrigations == -1) {
				numberIrrigationsInfo = tm.getString(R.string.no);
			}
			else {
				// A plain "yes" answer gives the translated yes text followed by 0.
				numberIrrigationsInfo = tm.getString(R.string.yes) + numIrrigations;
			}
		}

		return numberIrrigationsInfo;
	}
	
	/**
	 * Builds one JSON object per event from its ContentValues and renames some columns for the
	 * report, such as maximumBalloonSize becoming "balloonSize" and totalTime becoming "duration".
	 */
	private JSONArray createIrrigations() throws JSONException {
		JSONArray irrigations = new JSONArray();

		List<Event> irrigationCollection = em.getAllEvents();
		for (Event irrigation : irrigationCollection) {
			JSONObject irrigationJson = new JSONObject();
			ContentValues irrigationCv = EventsManager.eventToContentValues(irrigation, true);

			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.date, EventKey.date.toString());
			
			// Additional DeviceEvent fields			
			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.waterAmount, EventKey.waterAmount.toString());
			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.maximumBalloonSize, "balloonSize");
			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.averageFlowRate, "flowRate");
			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.totalTime, "duration");

			// Additional rating fields
			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.satisfactionRating, EventKey.satisfactionRating.toString());
			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.completeRating, EventKey.completeRating.toString());
			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.numberOfProblemsDuringIrrigation, "problemsDuring");
			irrigationJson = createIrrigationData(irrigationJson, irrigationCv, EventKey.numberOfProblemsSinceLastIrrigation, "problemsAfter");

			irrigations.put(irrigationJson);
		}

		return irrigations;
	}
	
	/**
	 * Puts the column's value under key as a long, or else as a double, and omits the key when
	 * both are null. ContentValues.getAsLong converts any stored Number to a long, so the double
	 * branch is reached only when getAsLong gives null, for example for a stored string such as
	 * "12.5". The same object is returned so that calls can be chained.
	 */
	private JSONObject createIrrigationData(JSONObject irrigationJson, ContentValues irrigationCv, EventKey eventKey, String key) {
		try {
			String columnName = eventKey.toString();
			Long valueLong = irrigationCv.getAsLong(columnName); 
			if (valueLong == null) {
				Double valueDouble = irrigationCv.getAsDouble(columnName);
				if (valueDouble != null) {
					irrigationJson.put(key, valueDouble);
				}
			}
			else {
				irrigationJson.put(key, valueLong);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return irrigationJson;
	}
	
	private void initReminderFrequencyMap() {
		// Clearing makes the method safe to run again without keeping stale entries.
		reminderFrequencyMap.clear();

		// frequencyofreports, in seconds
		reminderFrequencyMap.put("frequencyofreports_weekly"    , 604800);
		// Each value is a whole number of 86400-second days: 7 and 14 days above, 30 for monthly,
		// 90 for quarterly, and 0 for never.
		reminderFrequencyMap.put("frequencyofreports_every2weeks", 1209600);
		reminderFrequencyMap.put("frequencyofreports_monthly"   , 2592000);
		reminderFrequencyMap.put("frequencyofreports_quarterly" , 7776000);
		reminderFrequencyMap.put("frequencyofreports_never"     , 0);
	}

}
