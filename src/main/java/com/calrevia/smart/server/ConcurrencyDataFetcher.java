/*
 * Runs database reads and writes on the thread that owns a Handler while callers on other threads
 * wait for the result. Each public synchronized method stores its input in a shared field, and
 * doRequest posts this Runnable and blocks on a semaphore. run() does the work for the current
 * requestType on the handler's thread and then releases the semaphore. Pending changes come from
 * the settings, evaluations and events tables as NavinaAppInformationBean objects. After the
 * caller sends them, the same beans are passed back to markAsReported, which writes the reported
 * content into the rows so later scans skip unchanged data.
 */
package com.calrevia.smart.server;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.DbHelper;
import com.calrevia.smart.SmartApplication;
import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.device.ECUExtendedLogEntry;
import com.calrevia.smart.device.SynchronizeActivity;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventRating;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import net.sqlcipher.database.SQLiteException;

/**
 * Posts itself to its own handler, so run() is meant to execute only through doRequest, with
 * requestType and the input fields already set by the calling public method.
 */
public class ConcurrencyDataFetcher implements Runnable {

	public static String CLASS_NAME  = ConcurrencyDataFetcher.class.getSimpleName();
    /**
     * Copied from getPendingChangesForServer and read by run() for FETCH_DATABASE_CHANGES. When
     * true, the settings query drops the server_sync filter and settings are returned even when
     * their value equals the reported column.
     */
    private boolean sync_all = false;
	//
	// All database operations of this class run on the handler's thread.
    //
	private Handler handler = new Handler();
    /**
     * The three managers are fetched once per instance from the application singleton and are used
     * only inside the handler-thread methods below.
     */
    private DataManager dm = DataManager.getInstance(SmartApplication.getInstance());
    private SettingsManager sm = SettingsManager.getInstance(SmartApplication.getInstance());
    private EventsManager em = EventsManager.getInstance(SmartApplication.getInstance());
    /**
     * Starts with zero permits, so acquire in doRequest blocks until the finally block in run()
     * releases one. Each request posts once and releases once, which keeps the count at zero
     * between requests.
     */
    private Semaphore dataFetchDone = new Semaphore(0);

    public enum OperationType {
    	FETCH_SERVER_GENERATED_ID,
    	FETCH_DATABASE_CHANGES,
    	STORE_SERVER_GENERATED_ID,
    	STORE_REPORTED_VALUE,
        FETCH_USERNAME,
        FETCH_SERVER_GENERATED_DEBUG_ID,
        STORE_SERVER_GENERATED_DEBUG_ID
    };
    
    /* 
     * Variables shared among threads
     */
    private OperationType requestType;
    /**
     * A raw list holding beans from all three sources, in the order settings, evaluations,
     * irrigations; written by run() and read by getPendingChangesForServer.
     */
    private LinkedList changesList;
    private String serverGeneratedId;
    private String serverGeneratedDebugId;
    private String currentUserName;
    /**
     * Input for STORE_REPORTED_VALUE; it is set by the caller and iterated on the handler's thread
     * while the caller is blocked.
     */
    private LinkedList<NavinaAppInformationBean> updatingInfoBeanList;
    
    /**
     * The handler is created here, so the instance belongs to whichever looper thread constructs
     * it.
     */
    protected ConcurrencyDataFetcher() {}
    
    /**
     * Being synchronized, like every public entry point, allows only one request in flight, so
     * requestType and the shared fields cannot be overwritten by another caller before run() reads
     * them.
     */
    private synchronized void doRequest(OperationType ot) {
    	// Must be assigned before posting because run() switches on it.
    	requestType = ot;
    	handler.post(this);
    	try {
    		dataFetchDone.acquire();
        } catch (InterruptedException e) {
        	// still waits for run(), then keeps the interrupt for the caller
        	dataFetchDone.acquireUninterruptibly();
        	Thread.currentThread().interrupt();
        }
    }
    
    @Override
    public void run() {
    	// Any Throwable is logged and swallowed so that the release in finally always happens; the
    	// caller then sees whatever value the result field already held.
    	try {
	    	switch (requestType) {
	    	case FETCH_SERVER_GENERATED_ID:
	    		// Reads the stored id into the shared field, which getServerGeneratedId returns
	    		// after the semaphore is acquired.
	    		serverGeneratedId = dm.readSysParam(DataManager.SysParamKey.serverGeneratedId);
	    		break;
            case FETCH_SERVER_GENERATED_DEBUG_ID:
                serverGeneratedDebugId = dm.readSysParam(DataManager.SysParamKey.serverGeneratedDebugId);
                break;
			case FETCH_DATABASE_CHANGES:
				// Reads sync_all, which getPendingChangesForServer sets before posting.
				changesList = determinePendingChangesForServer(sync_all);
				break;
			case STORE_SERVER_GENERATED_ID:
				// Writes the value that setServerGeneratedId placed in the field before posting.
				dm.writeSysParam(DataManager.SysParamKey.serverGeneratedId, serverGeneratedId);
				break;
            case STORE_SERVER_GENERATED_DEBUG_ID:
                dm.writeSysParam(DataManager.SysParamKey.serverGeneratedDebugId, serverGeneratedDebugId);
                break;
			case STORE_REPORTED_VALUE:
				// Marks every bean in the list supplied by one of the updateReportedValue methods.
				markAsReported(updatingInfoBeanList);
				break;
			case FETCH_USERNAME:
                // If the lookup throws, currentUserName stays null, as getCurrentUserName set it,
                // and that method then returns "".
                currentUserName = fetchCurrentUserNameFromDatabase();
				break;
	    	}
    	} catch (Throwable t) {
            Log.e(CLASS_NAME, "Unexpected exception while synchronizing threads and obtaining data", t);
    	} finally {
	    	// Releasing in finally unblocks the waiting caller even when the work above threw.
	    	dataFetchDone.release();
    	}
    }    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // The following methods should only be called from the handler's thread
    //
    ////////////////////////////////////////////////////////////////////////
    private void markAsReported(Collection<NavinaAppInformationBean> localList) {
     	// Each bean is marked on its own; a failure for one bean is caught inside the single-bean
     	// overload, so the remaining beans are still marked.
     	for (NavinaAppInformationBean bean : localList) {
     		markAsReported(bean);
     	}
    }
    
    /**
     * Writes the bean's reported content back to the table that matches its information source.
     * Sources without a case here leave the database unchanged.
     */
    private void markAsReported(NavinaAppInformationBean bean) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	try {
	    	switch (bean.getInformationSource()) {
				case SETTINGS: {
					sb.append("Storing as reported setting '");
					sb.append(bean.getSettingKey());
					sb.append(", with value: ");
					sb.append(bean.getReportValue());
					Log.i(CLASS_NAME,sb.toString());
					// Clears the builder after logging so it can be reused for the other cases.
					sb.delete(0, sb.length());
					// Marks the setting and its option rows ("key-option"), not other settings
					// whose key starts with this key.
					String whereClause = "key = ? OR key LIKE ?";
	               	ContentValues values = new ContentValues();
	               	// The settings scan compares the current setting value against this column, so
	               	// storing the report value makes an unchanged setting drop out of later scans.
	               	values.put("reported",bean.getReportValue());
	               	dm.update(dm.getDbHelper().getDb(), 
							"settings",
	                		values,
	                		whereClause,
	                		new String[] { bean.getSettingKey(), bean.getSettingKey() + "-%" });
					break;
				}
				case BOWEL_EVALUATION: {
					sb.delete(0, sb.length());
					// questionnaireId is the evaluation's date column as a base-10 string, as
					// built in getAllBowelEvaluationsThatHaveChanged, so this matches the
					// evaluation the bean came from.
					String whereClause = sb.append("date = \"").append(bean.getQuestionnaireId()).append("\"").toString();
	               	ContentValues values = new ContentValues();
	               	// Setting changed to 0 removes the row from the changed = '1' scan. The stored
	               	// JSON lets a later scan, after the row is changed again, detect that nothing
	               	// new needs sending.
	               	values.put("changed","0");
	               	values.put("reported",bean.getJSONMessage());
	               	dm.update(dm.getDbHelper().getDb(), 
							"evaluations",
	                		values,
	                		whereClause,
	                		null);
					break;
				}
				case IRRIGATION: {
					sb.delete(0, sb.length());
					// Matches the event by compositeId, the value parseIrrigationFromSQLCursor
					// read from the same row.
					String whereClause = sb.append("compositeId = \"").append(bean.getIrrigationId()).append("\"").toString();
	               	ContentValues values = new ContentValues();
	               	// Clearing changed takes the event out of the changed = 1 query in
	               	// getAllIrrigationsThatHaveChanged.
	               	values.put("changed","0");
	               	values.put("reported",bean.getJSONMessage());
	               	dm.update(dm.getDbHelper().getDb(), 
							"events",
	                		values,
	                		whereClause,
	                		null);
					break;
				}


			}

    	} catch(Exception e) {
			// Logging the JSON identifies which bean stayed unmarked; it will be found again by
			// the next scan.
			Log.e(CLASS_NAME,"Error, could not mark bean as reported: "+bean.getJSONMessage(),e);
    	}
    }
    
    /**
     * Appends the three sources in a fixed order. If one of them throws something other than
     * SQLiteException, the items already added are kept and the later sources are skipped for this
     * round.
     */
    private LinkedList determinePendingChangesForServer(boolean sync_allsettings) {
		LinkedList localList = new LinkedList();
    	try {
    		localList.addAll( getAllSettingsThatHaveChanged(sync_allsettings));
    		localList.addAll( getAllBowelEvaluationsThatHaveChanged());
    		localList.addAll( getAllIrrigationsThatHaveChanged());    		
		} catch (Exception e) {
            Log.e(CLASS_NAME, "Unexpected exception while retrieving changes from the database!", e);
		}
		return localList;
    }
    
    /**
     * Builds a question-to-answer map from rows whose compositeId starts with the questionnaire id
     * and whose value is neither '0' nor empty. Rows are read in ascending compositeId order, and
     * put replaces earlier entries, so the last matching row wins for a repeated question.
     */
    private TreeMap<String,String> fetchAnswersForQuestionnaire(String questionnaireId) {
    	
    	TreeMap<String,String> answers = new TreeMap<String,String>();
    	
    	Cursor cur = dm.query(dm.getDbHelper().getDb(),
                "answers",
                null, // All columns
                "compositeId LIKE '"+questionnaireId+"%' AND value != '0' AND value != ''",
                null,
                null,
                null,
                "compositeId ASC");
        try {
            if(cur != null) {
                if(cur.moveToFirst()) {
		        	do {
		        		String compositeId = cur.getString(cur.getColumnIndex("compositeId"));
		        		String value = cur.getString(cur.getColumnIndex("value"));
	
		        		// Repeats the SQL filter in Java and also excludes a null value, so only
		        		// rows carrying an answer go through the parsing below.
		        		boolean containsAnswer = (value!=null && !value.isEmpty() && !value.equals("0"));
		        				
		        		if (containsAnswer) {
		        			//
		        			// 1. strip questionnaire-id from answer.
		        			// 2. extract question
		        			// 3. extract answer
		        			// 4. put question,answer into map
		        			// 
		        			int idx = compositeId.indexOf('_');
		        			if (idx == -1) {
		        				Log.e(CLASS_NAME,"Unexpected compositeId "+compositeId+" is causing missing answers to the server!");
		        				continue;
		        			} else idx ++;
		        			int idx2 = compositeId.indexOf('_',idx);
		        			if (idx2 == -1) {
		        				Log.e(CLASS_NAME,"Unexpected compositeId "+compositeId+" is causing missing answers to the server! Second separator not found!");
		        				continue;
		        			}
		        			// The question is the text between the first and second underscore;
		        			// the branches below decide what the value is.
		        			String question = compositeId.substring(idx, idx2);
		        			// For this question and the frequency question after it, the answer is
		        			// the stored value column and not the compositeId suffix.
		        			if (question.equals("generalsatisfaction")) {
		        				value = cur.getString(cur.getColumnIndex("value"));
		        			} else if (question.equals("whatisthefrequencyofactualevacuation")) {
		        				// nothing
		        			} else if (question.equals("doyouperformanyoftheseinterventions")) {
		        				// Comment rows are dropped, but the option row is kept.
		        				if (compositeId.contains("comment")) {
		        					// never return comments, only the symptoms with comments
		        					continue;
		        				}
		        				// The key becomes everything after the questionnaire id, so each
		        				// selected intervention gets its own map entry with the answer
		        				// "yes".
		        				question = compositeId.substring(idx);
		        				value = "yes";
		        			} else if (question.equals("doyousufferfromautonomicdysreflexia")) {
		        				// With "-x" present, the question runs up to the first '-' found
		        				// at or after two characters past the second underscore, and the
		        				// value is whatever follows it. Without it, the value is
		        				// everything after the second underscore.
		        				if (compositeId.contains("-x")) {
	        						int idx3 = compositeId.indexOf('-',idx2+2);
		        					if (idx3 == -1) {
		        						Log.e(CLASS_NAME,"Unexpected compositeId "+compositeId+" is causing missing answers to the server! Third separator not found!");
		        						continue;
		        					}
									question = compositeId.substring(idx, idx3);
									value = compositeId.substring(idx3+1);
		        				} else value = compositeId.substring(idx2+1);
		        			} else if (question.equals("haveyoumadeanychangestoyourbowelmanagementprogram") || question.equals("doyouhaveanydifficultieswiththereimbursement")) {
		        				// Comment rows are skipped, so only the chosen option is reported.
		        				if (compositeId.contains("comment")) {
		        					// never return comments, only the questions with comments
		        					continue;
		        				}
		        				value = compositeId.substring(idx2+1);
		        			} else {
		        				// The value comes from the compositeId suffix and not from the
		        				// value column, which here only gates inclusion.
		        				value = compositeId.substring(idx2+1);
		        			}
			        		answers.put(question, value);
		        		}
		                    
		            } while (cur.moveToNext());
		        }
	        }
        } catch (SQLiteException e) {
        	// On a database error, the answers gathered so far are returned, so the bean may be
        	// built from a partial map.
        	Log.e(CLASS_NAME,"fetchAnswersForQuestionnaire: SQLiteException",e);
        } finally {
        	if (cur != null) {
        		cur.close();
        	}
        }
        return answers;
    }


    /**
     *
     * Fetch all bowel evaluations which are not synchronized to server yet.
     *
     */

    private LinkedList<NavinaAppInformationBean>  getAllBowelEvaluationsThatHaveChanged() {
		// Collects evaluations flagged changed = '1', oldest date first, and opens one nested
		// answers query per evaluation.
		LinkedList<NavinaAppInformationBean> localList = new LinkedList<NavinaAppInformationBean>();
        Cursor cur = null;
		try {
            cur = dm.query(dm.getDbHelper().getDb(), 
            		"evaluations",
            		null,
                    "changed = '1'",
                    null,null,null,
                    "date ASC");

            if (cur != null) {
                if (cur.moveToFirst()) {
		            do {
		            	// The date column, read as a long and written in base 10, serves as the
		            	// questionnaire id for both the answers prefix and markAsReported.
		            	String questionnaireId = Long.toString(cur.getLong(cur.getColumnIndex(BowelManager.BowelKey.date.toString())),10);
		            	String nbdQuestionsCompleted = cur.getString(cur.getColumnIndex(BowelManager.BowelKey.nbdQuestionsCompleted.toString()));
		            	String irrigationQuestionsCompleted = cur.getString(cur.getColumnIndex(BowelManager.BowelKey.irrigationQuestionsCompleted.toString()));
		            	String score = cur.getString(cur.getColumnIndex(BowelManager.BowelKey.score.toString()));
		            	String reported   = cur.getString(cur.getColumnIndex(BowelManager.BowelKey.reported.toString()));
		            	TreeMap<String,String> answers = fetchAnswersForQuestionnaire(questionnaireId);
		            	
		            	// Evaluations with no answers produce no bean and keep their changed flag,
		            	// so they are checked again on every scan.
		            	if (answers.size()>0) {
		            		NavinaAppInformationBean bean = new NavinaAppInformationBean(questionnaireId,nbdQuestionsCompleted,irrigationQuestionsCompleted,score,answers);
		            		// A null reported column means the evaluation was never sent, so it is
		            		// queued.
		            		if (reported != null) {
			            		// When the freshly built JSON equals what was last reported,
			            		// nothing is queued; the row is marked at once, which clears
			            		// changed while the cursor is still open.
			            		if (!reported.equals(bean.getJSONMessage())) {
			            			localList.add(bean);
			            		} else {
			            			markAsReported(bean);
			            		}
		            		} else {
		            			localList.add(bean);
		            		}
		            	}
		                    
		            } while (cur.moveToNext());
		        }
	        }
        } catch (SQLiteException e) {
        	Log.e(CLASS_NAME,"getAllSettingsThatHaveChanged: SQLiteException",e);
        } finally {
           	if (cur != null) {
        		cur.close();
        	}
        }
        return localList;
    }

    /**
     *
     * Fetch all irrigation events which are not synchronized to server yet.
     *
     */

    private LinkedList<NavinaAppInformationBean>  getAllIrrigationsThatHaveChanged() {
		// Collects events flagged changed = 1 and not deleted whose date column is above the fixed
		// threshold in the query; rows at or below it are never sent.
		LinkedList<NavinaAppInformationBean> localList = new LinkedList<NavinaAppInformationBean>();
        Cursor cur = null;
		try {

            cur = dm.query(dm.getDbHelper().getDb(),
            		"events", DbHelper.allColumnsAndRowId,
                    "changed = 1 AND deleted = 0 AND date > 500000000",
                    null,null,null,null);

            if (cur != null && cur.moveToFirst()) {
		            do {
		            	// A null result means the stored device data failed validation; such rows
		            	// are skipped and keep their changed flag.
		            	Event e = parseIrrigationFromSQLCursor(cur);
		            	if (e != null) {
			            	// The bean is built with the current question list from EventsManager,
			            	// so its JSON depends on those questions as well as on the row.
			            	NavinaAppInformationBean bean = new NavinaAppInformationBean(e,em.getQuestions());
			            	String reported = cur.getString(cur.getColumnIndex("reported"));
			            	// A null reported column never equals the JSON, so unsent events are
			            	// queued. Events whose JSON matches are not marked here, so they keep
			            	// changed = 1 and are compared again on each scan.
			            	if (!bean.getJSONMessage().equals(reported)) {
				            	localList.add(bean);
			            	}
		            	}
		            } while (cur.moveToNext());
		        }
        } catch (SQLiteException e) {
        	Log.e(CLASS_NAME,"getAllIrrigationsThatHaveChanged: SQLiteException",e);
        } finally {
           	if (cur != null) {
        		cur.close();
        	}
        }
        return localList;
    }
    
    /**
     * Rebuilds an Event from one cursor row. The device fields are always read, but the rating
     * fields and the sample blobs are read only when the resulting DeviceEvent reports itself
     * valid.
     */
    private Event parseIrrigationFromSQLCursor(Cursor cur) {
    	// global fields
    	String compositeId = cur.getString(cur.getColumnIndex(EventsManager.EventKey.compositeId.toString())); 
    	Long startTime = cur.getLong(cur.getColumnIndex(EventsManager.EventKey.startTime.toString()));
    	String serial = cur.getString(cur.getColumnIndex(EventsManager.EventKey.serial.toString()));
    	// device fields
    	int event_number = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.number.toString()));
    	long date = cur.getLong(cur.getColumnIndex(EventsManager.EventKey.date.toString()));
    	int totalTime = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.totalTime.toString()));
    	int irrigationTime = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.irrigationTime.toString()));
    	float averageBalloonSize = cur.getFloat(cur.getColumnIndex(EventsManager.EventKey.averageBalloonSize.toString()));
    	int maximumBalloonSize = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.maximumBalloonSize.toString()));
    	int waterAmount = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.waterAmount.toString()));
    	float averageFlowRate = cur.getFloat(cur.getColumnIndex(EventsManager.EventKey.averageFlowRate.toString()));
    	int maximumFlowRate = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.maximumFlowRate.toString()));
    	int settingsForWater1 = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.settingsForWater1.toString()));
    	int settingsForWater2 = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.settingsForWater2.toString()));
    	// These three optional columns fall back to -1 unless getColumnIndex returns a positive
    	// index; a missing column gives -1 from getColumnIndex.
    	int settingsForMaxBalloonSize = (cur.getColumnIndex(EventsManager.EventKey.settingsForMaxBalloonSize.toString())>0) ? cur.getInt(cur.getColumnIndex(EventsManager.EventKey.settingsForMaxBalloonSize.toString())) : -1;
    	int settingsForMaximumWaterVolume = (cur.getColumnIndex(EventsManager.EventKey.settingsForMaximumWaterVolume.toString())>0) ? cur.getInt(cur.getColumnIndex(EventsManager.EventKey.settingsForMaximumWaterVolume.toString())) : -1;
        int settingsCatheterType        = (cur.getColumnIndex(EventsManager.EventKey.settingsCatheterType.toString()) > 0) ? cur.getInt(cur.getColumnIndex(EventsManager.EventKey.settingsCatheterType.toString())) : -1;

        // Stays null, and is returned as null, when the device event is not valid.
        Event irrigation = null;

    	DeviceEvent event = new DeviceEvent(event_number,
                                            startTime,
                                            totalTime,
                                            irrigationTime,
                                            averageBalloonSize,
    										maximumBalloonSize,
                                            waterAmount,
                                            averageFlowRate,
    										maximumFlowRate,
                                            settingsForWater1,
                                            settingsForWater2,
                                            settingsForMaxBalloonSize,
                                            settingsForMaximumWaterVolume,
                                            settingsCatheterType);
    	if (event.isValid()) {
    		// rating fields
        	int satisfactionRating = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.satisfactionRating.toString()));
        	int completeRating = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.completeRating.toString()));
        	int numberOfProblemsDuringIrrigation = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.numberOfProblemsDuringIrrigation.toString()));
        	int numberOfProblemsSinceLastIrrigation = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.numberOfProblemsSinceLastIrrigation.toString()));
        	int numberOfComments = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.numberOfComments.toString()));
        	int bristolIndex = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.bristolIndex.toString()));
        	int bowelOpenings = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.bowelOpenings.toString()));
        	int bristolIndexOfBowelOpening = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.bristolIndexOfBowelOpening.toString()));
        	String comment = cur.getString(cur.getColumnIndex(EventsManager.EventKey.comment.toString()));
    		int problemsCopied = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.problemsCopied.toString()));

    		// The rating is built with an empty question list; only the counts, indexes and
    		// comment come from the row.
    		EventRating rating = new EventRating(new ArrayList<Question>(),
                                                 satisfactionRating,
                                                 completeRating,
                                                 numberOfProblemsDuringIrrigation,
                                                 numberOfProblemsSinceLastIrrigation,
                                                 numberOfComments,
                                                 bristolIndex,
                                                 bowelOpenings,
                                                 bristolIndexOfBowelOpening,
                                                 comment,
                    							 problemsCopied);
        	int deleted = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.deleted.toString()));
        	int dateManuallyModified = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.dateManuallyModified.toString()));
        	int durationModified = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.durationModified.toString()));
        	// This value is present because the query asks for DbHelper.allColumnsAndRowId and not
        	// only the table columns.
        	int rowId = cur.getInt(cur.getColumnIndex(EventsManager.EventKey.rowid.toString()));

        	irrigation = new Event(rowId,
        						   compositeId,
                                   serial,
                                   event,
                                   rating,
                                   date,
        						   deleted,
                                   dateManuallyModified,
                                   durationModified);
    		
    		byte[] waterFlow = cur.getBlob(cur.getColumnIndex(EventsManager.EventKey.waterFlow.toString()));
    		byte[] balloonPressure = cur.getBlob(cur.getColumnIndex(EventsManager.EventKey.balloonPressure.toString()));

            // Columns that may be absent from the cursor are checked for -1 before reading, and
            // are left unset on the event when missing.
            int col = cur.getColumnIndex(EventsManager.EventKey.balloonPressure1Hz.toString());
            if (col >= 0) {
                event.setBalloonPressure1Hz(convertFromByteArray(cur.getBlob(col)));
            }

            col = cur.getColumnIndex(EventsManager.EventKey.logData.toString());
            if (col >= 0) {
                event.setLogData(convertToLogEntryArray(cur.getBlob(col)));
            }

            col = cur.getColumnIndex(EventsManager.EventKey.ecuVersion.toString());
            if (col >= 0) {
                event.setECUVersion(cur.getString(col));
            }

			// A null blob becomes an empty array, so the event never holds a null sample array
			// from this path.
			event.setWaterFlow(convertFromByteArray(waterFlow));
			event.setBalloonPressure(convertFromByteArray(balloonPressure));
    		
    	}
    	return irrigation;
    }

    /**
     * Unpacks 4 bytes per integer through SynchronizeActivity.getNumberFromBytesInBuffer; leftover
     * bytes are dropped, so a 10-byte blob gives 2 integers and its last 2 bytes are ignored.
     */
    private int[] convertFromByteArray(byte[] buf) {
    	if (buf == null) {
    		return new int[0];
    	} else {
    		int arrayLength = (buf.length/4);
	        int[] arr = new int[arrayLength];
	        for (int i=0; i<arrayLength;i++) {
	        	arr[i] = (int )SynchronizeActivity.getNumberFromBytesInBuffer(buf, i*4,4,false);
	        }
	        return arr;
    	}
    }

    /**
     * Each log entry takes 3 consecutive bytes; a 7-byte blob gives 2 entries and its last byte is
     * ignored. A null or empty blob gives an empty array.
     */
    private ECUExtendedLogEntry[] convertToLogEntryArray(byte[] buf) {
        if (buf == null || buf.length == 0) {
            return new ECUExtendedLogEntry[0];
        } else {
            int arrayLength = (buf.length/3);
            ECUExtendedLogEntry[] arr = new ECUExtendedLogEntry[arrayLength];
            for (int i=0; i<arrayLength;i++) {
                arr[i] = new ECUExtendedLogEntry(buf[i*3], buf[i*3+1], buf[i*3+2]);
            }
            return arr;
        }
    }

    /**
     * If the username setting is missing, this throws, and run() logs it and leaves
     * currentUserName cleared, so getCurrentUserName reports "".
     */
    private String fetchCurrentUserNameFromDatabase() {
        // The setting's value itself may be null, which getCurrentUserName also turns into "".
        Setting usernamePincodeSetting = sm.getSetting(SettingsManager.SettingKey.username.toString());
        return usernamePincodeSetting.getValue();
    }
    
    /**
     * Selects either the listed single-value keys, or option rows of the listed groups whose value
     * is '1'. In SQL LIKE, the '_' matches any one character, so "gender_%" matches any key with
     * at least one character after "gender".
     */
    private LinkedList<NavinaAppInformationBean>  getAllSettingsThatHaveChanged(boolean sync_allsettings) {
		LinkedList<NavinaAppInformationBean> localList = new LinkedList<NavinaAppInformationBean>();
        Cursor cur = null;
        try {
            cur = dm.query(dm.getDbHelper().getDb(),
                    "settings",
                    null, // All columns
                    // Unless all settings are requested, only settings flagged for server sync
                    (sync_allsettings ? "" : "server_sync = '1' AND ")+
		                    "(key IN ("+
		                    "'"+SettingsManager.SettingKey.dateofbirth.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.startbowelsymptoms.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.tai.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.height.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.weight.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.taistartdate.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.taitimeofday.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.taireminder.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.minballoonsize.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.maxballoonsize.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.minwateramount.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.maxwateramount.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.minwaterflow.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.maxwaterflow.toString()+"',"+
		                    "'"+SettingsManager.SettingKey.pincode.toString()+ "'" +
		                    ")" +
                    " OR (" +
		                    "key LIKE '"+SettingsManager.SettingKey.gender.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.diagnosis.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.handfunction.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.mobility.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.bowelcaredependencies.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.taifrequency.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.digitalstimulation.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.cathetersize.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.bowelevaluationfrequency.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.bowelevaluationtype.toString()+"_%'" +
		                    " OR key LIKE '"+SettingsManager.SettingKey.frequencyofreports.toString()+"_%'" +
		                    " ) AND value = '1')",
                    null,null,null,null);
            if (cur != null && cur.moveToFirst()) {
		            do {
		            	// The reported column holds what markAsReported last stored for this key.
		            	String key = cur.getString(cur.getColumnIndex("key"));
		            	String reportedValue = cur.getString(cur.getColumnIndex("reported")); 
		            	// A direct hit means the row key is itself a setting key, and its current
		            	// value is compared below.
		            	Setting setting = sm.getSetting(key);
		            	String value;
		            	if (setting != null) {
		            		value = setting.getValue();
		            	} else {
		            		// attempt to slice the settings and check on the sub-key
		            		int idx = key.indexOf('-');
		            		// Without a '-' separator, or with nothing after it, the key cannot be
		            		// split into a setting and an option, so the row is logged and
		            		// skipped.
		            		if (idx == -1 || (idx+1) == key.length()) {
                                Log.e(CLASS_NAME,"Found a key: "+key+", but no setting??");
		            			continue;
		            		}
		            		// For example, "gender-male" splits into the value "male" and the key
		            		// "gender".
		            		value = key.substring(idx+1);
		            		key = key.substring(0,idx);
		                	if (value.equals(key)) {
	                			// sub-key equals the key: no value to report
	                			value = null;
		                	} else {
		                		// The bean is given the setting found under the base key, which
		                		// may itself be null.
		                		setting = sm.getSetting(key);
		                	}
		            	}
		            	// A null, empty or already reported value counts as unchanged.
		            	boolean equalsReportedValue = (value == null || value.isEmpty() || value.equals(reportedValue));
		                //
		                // Missing or already reported values are skipped, unless all settings are requested.
		                //
		                if (!equalsReportedValue || sync_allsettings) {
		                	// Under sync_allsettings, the bean is added even when value is null or
		                	// unchanged.
		                	localList.add(new NavinaAppInformationBean(setting,key,value));
		                }
		            } while (cur.moveToNext());
		        }
        } catch (SQLiteException e) {
        	Log.e(CLASS_NAME,"getAllSettingsThatHaveChanged: SQLiteException",e);
        } finally {
           	if (cur != null) {
        		cur.close();
        	}
        }        
        return localList;
    }
    
    ////////////////////////////////////////////////////////////
    //
    // Code to be executed outside of the handler's thread!
    //
    ////////////////////////////////////////////////////////////
	
    public synchronized LinkedList getPendingChangesForServer(boolean sync_all_settings) {
    	// Cleared first so that a failed run returns null instead of the previous list.
    	changesList = null;
        // Must be set before doRequest because run() reads it on the handler's thread.
        this.sync_all = sync_all_settings;
    	doRequest(OperationType.FETCH_DATABASE_CHANGES);
    	return changesList;
    }
    
	public synchronized String getServerGeneratedId() {
		// If the read throws, the field keeps its earlier value, which is then returned.
		doRequest(OperationType.FETCH_SERVER_GENERATED_ID);
		return serverGeneratedId;
	}

	public synchronized void setServerGeneratedId(String serverGeneratedId) {
		// Stored before posting because run() writes this field to the database.
		this.serverGeneratedId = serverGeneratedId;
		doRequest(OperationType.STORE_SERVER_GENERATED_ID);
	}

    public synchronized String getServerGeneratedDebugId() {
        doRequest(OperationType.FETCH_SERVER_GENERATED_DEBUG_ID);
        return serverGeneratedDebugId;
    }

    public synchronized void setServerGeneratedDebugId(String serverGeneratedDebugId) {
        // As with the regular id, the field is set first and then written by run().
        this.serverGeneratedDebugId = serverGeneratedDebugId;
        doRequest(OperationType.STORE_SERVER_GENERATED_DEBUG_ID);
    }

    public synchronized String getCurrentUserName() {
        // Cleared so that a failed lookup reports "" instead of an earlier user name.
        currentUserName = null;
        doRequest(OperationType.FETCH_USERNAME);
        return (currentUserName!=null) ? currentUserName : "";
    }
    
    public synchronized void updateReportedValueForBeanList(LinkedList<NavinaAppInformationBean> updatingInfoBeanList) {
    	// The caller's list itself is stored, not a copy; run() iterates it while this thread is
    	// blocked in doRequest.
    	this.updatingInfoBeanList = updatingInfoBeanList;
    	doRequest(OperationType.STORE_REPORTED_VALUE);
    }
    
    public synchronized void updateReportedValueForBean(NavinaAppInformationBean infoBean) {
    	// Wraps the single bean in a new list so that the same STORE_REPORTED_VALUE path handles
    	// it.
    	this.updatingInfoBeanList = new LinkedList<NavinaAppInformationBean>();
    	updatingInfoBeanList.add(infoBean);
    	doRequest(OperationType.STORE_REPORTED_VALUE);
    }
}
