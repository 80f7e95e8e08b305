/*
 * Keeps one shared in-memory list of device events that mirrors the "events" table of a SQLCipher
 * database, and offers lookups, counts and date repairs over it. Every readEvents overload ends in
 * one private query that clears the list and refills it from cursor rows, so any read replaces
 * what earlier callers saw. Several lookups read the non-deleted rows first when they find the
 * list empty. Writes go through writeEvent, which updates by composite id, falls back to an insert
 * and flags the row as changed. Demo event creation, date-range queries and the launch of the
 * rating screen with its questions are here too.
 */
package com.calrevia.smart.events;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.DbHelper;
import com.calrevia.smart.Debug;
import com.calrevia.smart.R;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.questions.QuestionsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class EventsManager {

	/**
	 * The constant names double as the events table's column names through toString(), and serial
	 * is also used as an intent extra key in startRating.
	 */
	public enum EventKey {rowid, compositeId, startTime, serial, number, date,
						  totalTime, irrigationTime, averageBalloonSize, maximumBalloonSize,
						  waterAmount, averageFlowRate, maximumFlowRate,
						  satisfactionRating, completeRating, numberOfProblemsDuringIrrigation, numberOfProblemsSinceLastIrrigation, numberOfComments,
						  bristolIndex, bowelOpenings, bristolIndexOfBowelOpening, comment, deleted, problemsCopied, dateManuallyModified, durationModified,
						  settingsForWater1, settingsForWater2, settingsForMaximumWaterVolume, waterFlow, balloonPressure, changed, reported, ecuVersion,
						  balloonPressure1Hz, settingsCatheterType, settingsForMaxBalloonSize, logData }

	/**
	 * Lazily created instance returned by getInstance.
	 */
	private static EventsManager instance;

	/**
	 * These statics are assigned by the constructor, so every instance shares the same managers
	 * and lists.
	 */
	private static DataManager dm;
	private static QuestionsManager qm;

	private static ArrayList<Question> questions;
	/**
	 * Cache of events filled by readEvents; most methods here read or change this list directly
	 * instead of querying the database.
	 */
	private static ArrayList<Event> events;
	private final String CLASS_NAME = this.getClass().getName();

	private final String jsonEventRatingFilename = "EventRating.json";

	private final String demoEventsFilename = "DemoEvents.csv";
	private final String demoEventAnswersFilename = "DemoEventsAnswers.csv";
	/**
	 * How many demo events each createNewDemoEvents call appends.
	 */
	private static final int NbrOfDemoEvents = 1;


	/**
	 * Sets up the shared managers and empty lists, then loads the rating questions; events stay
	 * empty until a read is triggered.
	 */
	public EventsManager(Context ctx) {
		dm = DataManager.getInstance(ctx);
		qm = QuestionsManager.getInstance(ctx);
		questions = new ArrayList<Question>();
		events = new ArrayList<Event>();

		init(ctx);	
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls ignore
	 * ctx.
	 */
	public static synchronized EventsManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new EventsManager(ctx);
		}
		return instance;
	}

	/**
	 * Replaces the question list with the questions QuestionsManager parses from EventRating.json;
	 * when that yields none, it logs and returns false but still keeps the result.
	 */
	public boolean init(Context ctx) {

		boolean retStatus = true;

		questions = qm.dictionaryFromJsonWithName(ctx, jsonEventRatingFilename);

		if( questions.size() < 1 ) {
			retStatus = false;
			Log.e(CLASS_NAME, "init: No event rating questions read from file " + jsonEventRatingFilename);
		}

		return retStatus;
	}

	/**
	 * Returns the live cached list without reloading, so it may be empty before any read, and the
	 * caller sees later changes made to it.
	 */
	public synchronized ArrayList<Event> getEvents() {
		return events;
	}

	/**
	 * Reloads only non-deleted rows into the cache before returning it.
	 */
	public synchronized ArrayList<Event> getAllEvents() {
		readEvents();
		return events;
	}

	/**
	 * Matches on serial and event number, treating two null numbers as equal. The loop has no
	 * break, so when several events match, the last one in list order is returned; null is
	 * returned when none match.
	 */
	public synchronized Event getEventBySerialNumberAndNumber(final String serialNumber, final Integer eventNumber) {
		Event eventRet = null;
		if( events.size() < 1 ) readEvents(); // to optimize
		for(Event event : events ) {
			DeviceEvent dEvent = event.getDeviceEvent();
			Integer n = dEvent.getNumber();
			if( event.getSerialNumber().equals(serialNumber) && (n == null ? eventNumber == null : n.equals(eventNumber)) ) {
				eventRet = event;
			}
		}
		return eventRet;
	}

	/**
	 * Scans only the cached list without loading it, so it returns 0 when the cache is empty or
	 * when every number is 0 or below.
	 */
	public synchronized int getHighestNumber() {
		int highestNumber = 0;
		for(Event event : events ) {
			int eventNumber = event.getDeviceEvent().getNumber();
			if( highestNumber < eventNumber ) {
				highestNumber = eventNumber;
			}
		}
		return highestNumber;
	}

	/**
	 * Returns the first cached event whose serial and device start time both match, or null.
	 */
	public synchronized Event getEventBySerialNumberAndStartTime(String serialNumber, long startTime) {
		Debug.Log(CLASS_NAME, "getEventBySerialNumberAndStartTime: serialNumber=" + serialNumber + ", startTime=" + startTime);
		Event eventRet = null;
		if( events.size() < 1 ) readEvents(); // to optimize
		for(Event event : events ) {
			String eventSerialNumber = event.getSerialNumber();
			long eventStartTime = event.getDeviceEvent().getStartTime();
			if ( eventSerialNumber.equals(serialNumber) && eventStartTime == startTime ) {
				eventRet = event;
				break;
			}
		}
		return eventRet;
	}

	/**
	 * Uses the same match as getEventBySerialNumberAndStartTime but returns the list position, or
	 * -1 when nothing matches; adjustDates walks the events after this index.
	 */
	public synchronized int getEventIndexBySerialNumberAndStartTime(String serialNumber, long startTime) {
		if( events.size() < 1 ) readEvents(); // to optimize
		int foundEventIndex = -1;
		int eventCount = events.size();
		for(int idx = 0; idx < eventCount; idx++) {
			Event event = events.get(idx);
			if ( event.getSerialNumber().equals(serialNumber) && event.getDeviceEvent().getStartTime() == startTime ) {
				foundEventIndex = idx;
				break;
			}
		}
		return foundEventIndex;
	}

	/**
	 * Bounds-checked access to the cache; returns null for a negative or too-large index instead
	 * of throwing.
	 */
	public synchronized Event getEventByIndex(int index) {
		if ( index >= 0 && index < events.size() ) {
			return events.get(index);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the position of the event with the largest date, and on a tie keeps the earliest
	 * position. An empty list, or one where no date is above 0, gives 0, so callers still need
	 * getEventByIndex to check for null.
	 */
	public synchronized int getIndexByLatestDate() {
		if( events.size() < 1 ) readEvents(); // to optimize
		long latestDate = 0;
		int index = 0;
		int retIndex = index;
		for(Event event : events ) {
			long eventDate = event.getDate();
			if( latestDate < eventDate ) {
				retIndex = index;
				latestDate = eventDate;
			}
			index++;
		}
		return retIndex;
	}

	/**
	 * Makes the caller's list the cache itself; later reads clear and refill that same list
	 * object.
	 */
	public synchronized void putEvents(ArrayList<Event> evts) {
		events = evts;
	}
	
	/**
	 * Counts cached events whose deleted flag is 0; nothing is read from the database.
	 */
	public int getNbrOfEvents() {
		int nbrOfEvents = 0;
		
		for( Event currentEvent : events ) {
			if(currentEvent.getDeleted() == 0 ) nbrOfEvents++;
		}

		return nbrOfEvents;
	}
	
	/**
	 * True when no cached event has a positive date, and also when the cache is empty.
	 */
	public boolean allDatesAreCleared() {
		for( Event currentEvent : events ) {
			if( currentEvent.getDate() > 0 ) return false;
		}
		return true;
	}

	/**
	 * Fills in missing dates at the end of the list, using the last event that has a date as the
	 * anchor. Example: if that event has date 5000 and start time 200, the offset is 4800, so a
	 * later undated event with start time 260 gets date 5060 and is written back.
	 */
	public void setEmptyDates() {
		long offset = 0;
		int startIndex = -1;
		int nbrOfEvents = events.size();

		Debug.Log(CLASS_NAME, "setEmptyDates: nbrOfEvents=" + nbrOfEvents);

		// check latest event, if 0 go backwards until the one with a valid date where to start
		if( nbrOfEvents > 0) {
			for( int i = (nbrOfEvents-1); i >= 0; i-- ) {
				Event currentEvent = events.get(i);
				long eventDate = currentEvent.getDate();
				if( eventDate > 0 ) {					
					startIndex = i + 1; // don't change the first event with date
					long startTime = currentEvent.getDeviceEvent().getStartTime();
					offset = eventDate - startTime;
					break;
				}
			}
		}

		Debug.Log(CLASS_NAME, "setEmptyDates: startIndex=" + startIndex + ", offset=" + offset);

		// When no event has a date, startIndex stays -1; when the last event already has one,
		// startIndex equals the list size. Either way the fill loop is skipped.
		if( startIndex >= 0 && startIndex < nbrOfEvents) {
			for( int i = startIndex; i < nbrOfEvents; i++ ) {
				Event currentEvent = events.get(i);
				Debug.Log(CLASS_NAME, "setEmptyDates: i=" + i + ", event=" + currentEvent.getCompositeId()+ ", date=" + currentEvent.getDate() + ", startTime=" + currentEvent.getDeviceEvent().getStartTime() );
				if( currentEvent.getDate() < 1 ) { // found an entry of 0, setting the date to start time + offset
					long startTime = currentEvent.getDeviceEvent().getStartTime();
					long newDate = startTime + offset;
					currentEvent.setDate(newDate);
					events.set(i, currentEvent);
					// Each filled date is stored right away, and writeEvent also marks the row as
					// changed.
					writeEvent(currentEvent);
					Debug.Log(CLASS_NAME, "setEmptyDates: newDate=" + newDate );
				}
			}
		}
	}

	/**
	 * Re-dates the events after startEvent that share its serial, keeping startEvent's gap between
	 * date and device start time. Returns false when startEvent is not found by serial and start
	 * time. Otherwise it walks forward, skips other serials, and stops at the first event whose
	 * date was set by hand, returning true. Example: date 10000 and start time 400 give offset
	 * 9600, so a later event with start time 700 gets 10300.
	 */
	public boolean adjustDates(String serialNumber, Event startEvent) {
		long startEventStartTime = startEvent.getDeviceEvent().getStartTime();
		long startEventDate = startEvent.getDate();
		long offset = startEventDate - startEventStartTime;
		Debug.Log(CLASS_NAME, "adjustDates: startEvent=" + startEvent.getCompositeId() + ", date=" + startEventDate + ", startTime=" + startEventStartTime + ", offset=" + offset);
		// This may load the non-deleted events when the cache is empty.
		int startEventIndex = getEventIndexBySerialNumberAndStartTime(serialNumber, startEventStartTime);
		if( startEventIndex < 0 ) {
			return false;
		}
		else {
			int nbrOfEvents = events.size();
			for( int i = startEventIndex + 1; i < nbrOfEvents; i++ ) {
				Event currentEvent = events.get(i);
				Debug.Log(CLASS_NAME, "adjustDates: i=" + i + ", serialNumber=" + serialNumber + ", event=" + currentEvent.getCompositeId() + ", event serialNumber=" + currentEvent.getSerialNumber() + ", date=" + currentEvent.getDate() + ", startTime=" + currentEvent.getDeviceEvent().getStartTime());
				if( !currentEvent.getSerialNumber().equals(serialNumber) ) {
					continue;
				}
				// A date set by hand ends the loop, so that event and every event after it keep
				// their current dates.
				if( currentEvent.getDateManuallyModified() == 1 ) {
					Debug.Log(CLASS_NAME, "adjustDates: date modified, break");
					return true;
				}
				long startTime = currentEvent.getDeviceEvent().getStartTime();
				long newDate = startTime + offset;
				currentEvent.setDate(newDate);
				events.set(i, currentEvent);
				writeEvent(currentEvent);
				Debug.Log(CLASS_NAME, "adjustDates: newDate=" + newDate);
			}
			return true;
		}
	}
	
	/**
	 * Serializes the event with failSave off, sets changed to 1, then tries an update keyed on
	 * compositeId. When insertOnly is true or no row was updated, it inserts instead. Returns true
	 * after a successful update or insert, and false when the insert returns -1 or SQLCipher
	 * throws. The cache is not touched.
	 */
	public synchronized boolean writeEvent(Event newEvent, boolean insertOnly) {
		
		boolean retStatus = false;
		
		try {
			SQLiteDatabase db = dm.getDbHelper().getDb(); // open the database
			ContentValues cv = EventsManager.eventToContentValues(newEvent, false);
			cv.put(EventKey.changed.toString(), "1");
			final String whereClause = EventKey.compositeId.toString() + " = ?";
			final String[] whereArgs = { String.valueOf(newEvent.getCompositeId()) };
			// Example: with insertOnly false and an existing compositeId, one row is updated and
			// no insert follows; with insertOnly true the update is skipped and the insert is
			// attempted directly.
			int rowsAffected = (!insertOnly) ? dm.update(db, "events", cv, whereClause, whereArgs) : 0;
			if( rowsAffected <= 0 ) {
				long newRowId = dm.insert(db, "events", cv);
				if( newRowId == -1 ) {
					Log.e(CLASS_NAME, "writeEvent: insert failed");
				}
				else  {
					retStatus = true;
				}
			}
			else {
				retStatus = true;
			}
		}
		catch (SQLiteException except) {
			Log.e(CLASS_NAME, "writeEvent: SQLiteException");
			except.printStackTrace();
		}

		return retStatus;
	}

	/**
	 * The default write is update-then-insert.
	 */
	public synchronized boolean writeEvent(Event newEvent) {
		return writeEvent(newEvent, false);
	}

	/**
	 * Loads every non-deleted row, in the table's default order, into the cache.
	 */
	public synchronized boolean readEvents() {
		String filterOut = EventKey.deleted.toString() + " = 0";
		return readEvents(DbHelper.allColumnsAndRowId,
				filterOut, null,
				null, null, null);
	}

	/**
	 * Finds the event dated just before currentEvent. It reads every row, deleted ones included,
	 * ordered by date descending, and returns the entry that follows currentEvent's composite id.
	 * Returns null when currentEvent is last or absent.
	 */
	public synchronized Event getPreviousEventByDate( Event currentEvent ) {
		// The cache is cloned here and restored in the finally block, so callers keep their list
		// contents even on an early return or an exception. The clone is shallow, so the restored
		// entries are the same Event objects.
		ArrayList<Event> tempEvents = (ArrayList<Event>) events.clone();
		events.clear();

		try {
			if (readEvents(DbHelper.allColumnsAndRowId,
					null, null,
					null, null, "date DESC"))
			{
				Boolean foundCurrentEvent = false;
				for (Event nextEvent: events ) {
					String eventCompositeId = nextEvent.getCompositeId();
					if( foundCurrentEvent ) { // return the next event in the list as this has latest date
						return nextEvent;
					}
					else if( eventCompositeId == null || eventCompositeId.isEmpty() ) {
						// ignore this event should never happen
						continue;
					}
					else if( eventCompositeId.equals(currentEvent.getCompositeId()) ) {
						// this the current event
						foundCurrentEvent = true;
						continue;
					}
				}
			}
		}
		finally {
			events.clear();
			events.addAll(tempEvents);
		}

		return null; // current is the last or not found
	}

	/**
	 * Loads all rows into the cache in table order, including those flagged deleted.
	 */
	public synchronized boolean readEventsIncludingDeleted() {
		return readEvents(DbHelper.allColumnsAndRowId,
				          null, null,
						  null, null, null);
	}


    /**
     * sortColumn is passed straight through as the ORDER BY clause, so it may also carry a
     * direction such as "date DESC".
     */
    public synchronized boolean readEvents(String sortColumn) {
        String filterOut = EventKey.deleted.toString() + " = 0";
        return readEvents(DbHelper.allColumnsAndRowId,
                filterOut, null,
                null, null, sortColumn);
    }

	/**
	 * Builds ORDER BY from the column and the direction string that DataManager.SortDirectionStr
	 * holds at the enum's getValue index.
	 */
	public synchronized boolean readEvents(String sortColumn, DataManager.SortDirection sortDirection) {
		String filterOut = EventKey.deleted.toString() + " = 0";
		String orderBy = sortColumn + " " + DataManager.SortDirectionStr[sortDirection.getValue()];
		return readEvents(DbHelper.allColumnsAndRowId,
				filterOut, null,
				null, null, orderBy);
	}

	/**
	 * Limits the read to non-deleted rows of one serial, which is bound as a selection argument;
	 * nodeSerialNumber must not be null because toString is called on it.
	 */
	public synchronized boolean readEvents(String sortColumn, String nodeSerialNumber) {
		String filter = EventKey.deleted.toString() + " = 0 AND " + EventKey.serial.toString() + " = ?";
		String[] filterArgs = { nodeSerialNumber.toString() };
		return readEvents(DbHelper.allColumnsAndRowId,
				filter, filterArgs,
				null, null, sortColumn);
	}

	/**
	 * Counts non-deleted cached events whose satisfaction rating is above 0; the cache is not
	 * reloaded.
	 */
	public int getNumberOfRatedEvents( ) {
		int nbrOfRatedEvents = 0;
		for (Event event : events ) {
			if( !event.isDeleted() ) {
				EventRating rating = event.getRating();
				if (rating.getSatisfactionRating() > 0) {
					nbrOfRatedEvents++;
				}
			}
		}
		return nbrOfRatedEvents;
	}


	/**
	 * Looks only at the event with the latest date, so the result is 0 or 1. It is 1 when that
	 * event's satisfaction rating is below 1, and 0 when the event is rated or no event exists.
	 */
	public int getNumberOfUnratedEvents( ) {
		int nbrOfUnratedEvents = 0;
		int latestEventIndex = getIndexByLatestDate();
		Event latestEvent = getEventByIndex(latestEventIndex);
		if( latestEvent != null ) {
			EventRating rating = latestEvent.getRating();
			if (rating.getSatisfactionRating() < 1) {
				nbrOfUnratedEvents++;
			}
		}
		return nbrOfUnratedEvents;
	}

	/**
	 * Matches on device start time alone against the cached list, ignoring serial number and the
	 * deleted flag.
	 */
	public boolean exists(Event eventToAdd) {
		
		boolean foundEventAlready = false;
		
		for(Event event : events ) {
			Long eventStartTime = event.getDeviceEvent().getStartTime();
			Long startTimeToAdd = eventToAdd.getDeviceEvent().getStartTime();
			// Compares the boxed start times so that two nulls count as equal.
			if( eventStartTime == null ? startTimeToAdd == null : eventStartTime.equals(startTimeToAdd) ) {
				foundEventAlready = true;
				break;
			}
		}
		
		return foundEventAlready;
	}
	

	/**
	 * Returns the shared question list itself, not a copy.
	 */
	public ArrayList<Question> getQuestions() {
		return questions;
	}

	/**
	 * Keys are question texts; when two questions share a text, the later one in the list wins.
	 */
	public HashMap<String,Question> getQuestionsMap() {
		HashMap<String,Question> questionsMap = new HashMap<String,Question>();
		for(Question question : questions) {
			questionsMap.put(question.getText(), question);
		}
		return questionsMap;
	}

	/**
	 * Maps an event to column values for the events table, storing most numeric fields as strings;
	 * rowid, changed and several other EventKey columns are not set here. With failSave true, a
	 * problem count at or below 0 is stored as 0: a count of -1 becomes 0, while with failSave
	 * false it stays -1.
	 */
	public static ContentValues eventToContentValues(Event event, boolean failSave) {

		ContentValues contentValues = new ContentValues();
		DeviceEvent deviceEvent = event.getDeviceEvent();
		contentValues.put(EventKey.compositeId.toString(), event.getCompositeId());		
		contentValues.put(EventKey.startTime.toString(), deviceEvent.getStartTime().toString());
		contentValues.put(EventKey.serial.toString(),  event.getSerialNumber().toString() );
		contentValues.put(EventKey.number.toString(), deviceEvent.getNumber().toString());
		contentValues.put(EventKey.date.toString(), event.getDate().toString());
		contentValues.put(EventKey.totalTime.toString(), deviceEvent.getTotalTime().toString());
		contentValues.put(EventKey.irrigationTime.toString(), deviceEvent.getIrrigationTime().toString());
		contentValues.put(EventKey.averageBalloonSize.toString(), deviceEvent.getAverageBalloonSize().toString());
		contentValues.put(EventKey.maximumBalloonSize.toString(), deviceEvent.getMaximumBalloonSize().toString());
		contentValues.put(EventKey.waterAmount.toString(), deviceEvent.getWaterAmountDuringTreatment().toString());
		contentValues.put(EventKey.averageFlowRate.toString(), deviceEvent.getAverageFlowRate().toString());
		contentValues.put(EventKey.maximumFlowRate.toString(), deviceEvent.getMaximumFlowRate());
		EventRating rating = event.getRating();
		contentValues.put(EventKey.satisfactionRating.toString(), rating.getSatisfactionRating() );
		contentValues.put(EventKey.completeRating.toString(), rating.getCompleteRating() );
		// Both problem-count expressions come down to one rule: keep the value unless failSave is
		// on and the value is not positive.
		contentValues.put(EventKey.numberOfProblemsDuringIrrigation.toString(), (rating.getNumberOfProblemsDuringIrrigation() <= 0 && failSave ? 0 : rating.getNumberOfProblemsDuringIrrigation() ));
		contentValues.put(EventKey.numberOfProblemsSinceLastIrrigation.toString(), (rating.getNumberOfProblemsSinceLastIrrigation() > 0 || !failSave ? rating.getNumberOfProblemsSinceLastIrrigation() : 0 ));
		contentValues.put(EventKey.numberOfComments.toString(), rating.getNumberOfComments() );
		contentValues.put(EventKey.bristolIndex.toString(), rating.getBristolIndex() );
		contentValues.put(EventKey.bowelOpenings.toString(), rating.getBowelOpenings() );
		contentValues.put(EventKey.bristolIndexOfBowelOpening.toString(), rating.getBristolIndexOfBowelOpenings() );
		contentValues.put(EventKey.comment.toString(), rating.getComment() );
		contentValues.put(EventKey.problemsCopied.toString(),  rating.getProblemsCopied().toString() );
		contentValues.put(EventKey.deleted.toString(), event.getDeleted().toString() );
		contentValues.put(EventKey.dateManuallyModified.toString(), event.getDateManuallyModified().toString() );
		contentValues.put(EventKey.durationModified.toString(), event.getDurationModified().toString() );
		contentValues.put(EventKey.settingsForWater1.toString(), event.getDeviceEvent().getSettingForWater1());
		contentValues.put(EventKey.settingsForWater2.toString(), event.getDeviceEvent().getSettingForWater2());
		contentValues.put(EventKey.settingsForMaxBalloonSize.toString(), event.getDeviceEvent().getSettingForMaxBalloonSize());
		contentValues.put(EventKey.settingsForMaximumWaterVolume.toString(), event.getDeviceEvent().getSettingsForMaximumWaterVolume());
		contentValues.put(EventKey.settingsCatheterType.toString(), event.getDeviceEvent().getSettingCatheterType());
		return contentValues;
	}

	/**
	 * Reads the non-deleted events and builds NbrOfDemoEvents new ones after the last one in the
	 * list. Each is numbered one higher and is one day (86400 s) later in both start time and
	 * date. The new events are added to the cache, written to the database and returned as device
	 * events. With no stored events, a default Event supplies the starting number, times and
	 * serial.
	 */
	public synchronized ArrayList<DeviceEvent> createNewDemoEvents() {
		
		ArrayList<DeviceEvent> returnEvents = new ArrayList<DeviceEvent>();

		readEvents(); // get all events

		Event mostRecentEvent = new Event(); // defaults
		int nbrOfEvents = events.size();
		if( nbrOfEvents > 0 ) {
			// Last position follows the table's default order, which need not be the latest date.
			mostRecentEvent = events.get(nbrOfEvents - 1);
		}

		DeviceEvent mRecentDeviceEvent = mostRecentEvent.getDeviceEvent();
		int mRecentEventNumber = mRecentDeviceEvent.getNumber();
		long mRecentEventTimeInSeconds = mRecentDeviceEvent.getStartTime();
		long mRecentEventDateInSeconds = mostRecentEvent.getDate();

		for(int evtCounter = 0; evtCounter < NbrOfDemoEvents; evtCounter++ ) {

			mRecentEventNumber++; // defaults
			mRecentEventTimeInSeconds += 86400; // adding one day
			mRecentEventDateInSeconds += 86400; // adding one day
			DeviceEvent newDeviceEvent = null;

			// Even numbers get the first fixed profile and odd numbers the second. Example: a last
			// number of 7 becomes 8 and gets the first profile; a last number of 8 becomes 9 and
			// gets the second.
			if( (mRecentEventNumber % 2) == 0 ) { // every other is like this
				// defaults
				// Demo01,2320,280,0.0,4,700,245.0,400,1
				newDeviceEvent = new DeviceEvent(mRecentEventNumber, mRecentEventTimeInSeconds, 2320, 280, 0.0f, 4, 700, 245.0f, 400, 1, 2, 3, 14, 0);
				createNewDemoEvent( mostRecentEvent.getSerialNumber(), mRecentEventDateInSeconds, newDeviceEvent );
			}
			else {
				// Demo02,2130,270,0.0,3,775,255.0,425,1 
				newDeviceEvent = new DeviceEvent(mRecentEventNumber, mRecentEventTimeInSeconds, 2130, 270, 0.0f, 3, 775, 255.0f, 425, 1, 5, 4, 13, 0);
				createNewDemoEvent( mostRecentEvent.getSerialNumber(), mRecentEventDateInSeconds, newDeviceEvent);
			}

			returnEvents.add(newDeviceEvent);
		}

		return returnEvents;
	}
	
	/**
	 * Core loader behind every read. It clears the cache first, so after an empty result it
	 * returns false with the list empty, and after a SQLCipher error it returns false with only
	 * the rows read before the error. A null cursor leaves the list empty but returns true. Each
	 * row becomes a DeviceEvent, an EventRating with an empty question list, and an Event carrying
	 * the rowid, added in cursor order.
	 */
	private synchronized boolean readEvents(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy ) {

		boolean status = true;

		Cursor c = null;

		try {
			
			events.clear(); 
			
			SQLiteDatabase db = dm.getDbHelper().getDb();
			
			c = dm.query(db, "events", columns, selection, selectionArgs,
					groupBy, having, orderBy);
			
			if( c != null ) {
				if( c.moveToFirst() ) {
					do {    
						String compositeId = c.getString(c.getColumnIndex(EventKey.compositeId.toString()));						
						long startTime = c.getLong(c.getColumnIndex(EventKey.startTime.toString()));								
						String serialNumber = c.getString(c.getColumnIndex(EventKey.serial.toString()));
						int number = c.getInt(c.getColumnIndex(EventKey.number.toString()));
						long date = c.getLong(c.getColumnIndex(EventKey.date.toString()));
						int totalTime = c.getInt(c.getColumnIndex(EventKey.totalTime.toString()));
						int irrigationTime = c.getInt(c.getColumnIndex(EventKey.irrigationTime.toString()));
						float averageBalloonSize = c.getFloat(c.getColumnIndex(EventKey.averageBalloonSize.toString()));
						int maximumBalloonSize = c.getInt(c.getColumnIndex(EventKey.maximumBalloonSize.toString()));
						int waterAmount = c.getInt(c.getColumnIndex(EventKey.waterAmount.toString()));
						float averageFlowRate = c.getFloat(c.getColumnIndex(EventKey.averageFlowRate.toString()));
						int maximumFlowRate = c.getInt(c.getColumnIndex(EventKey.maximumFlowRate.toString()));
						int settingsForWater1 = c.getInt(c.getColumnIndex(EventKey.settingsForWater1.toString()));
						int settingsForWater2 = c.getInt(c.getColumnIndex(EventKey.settingsForWater2.toString()));
						// These three settings columns are optional: when getColumnIndex does not
						// give a positive index, -1 is used instead of reading the cursor.
						int settingsForMaxBalloonSize = (c.getColumnIndex(EventKey.settingsForMaxBalloonSize.toString()) > 0)?c.getInt(c.getColumnIndex(EventKey.settingsForMaxBalloonSize.toString())):-1;
						int settingsForMaximumWaterVolume = (c.getColumnIndex(EventKey.settingsForMaximumWaterVolume.toString()) > 0)?c.getInt(c.getColumnIndex(EventKey.settingsForMaximumWaterVolume.toString())):-1;
						int settingsCatheterType = (c.getColumnIndex(EventKey.settingsCatheterType.toString()) > 0)?c.getInt(c.getColumnIndex(EventKey.settingsCatheterType.toString())):-1;
						DeviceEvent deviceEvent = new DeviceEvent(number, startTime, totalTime, irrigationTime, averageBalloonSize, maximumBalloonSize,
									waterAmount, averageFlowRate, maximumFlowRate, settingsForWater1, settingsForWater2, settingsForMaxBalloonSize, settingsForMaximumWaterVolume, settingsCatheterType);
						
						int satisfactionRating = c.getInt(c.getColumnIndex(EventKey.satisfactionRating.toString()));
						int completeRating = c.getInt(c.getColumnIndex(EventKey.completeRating.toString()));
						int nbrOfProblemsDuringIrrigation = c.getInt(c.getColumnIndex(EventKey.numberOfProblemsDuringIrrigation.toString()));
						int nbrOfProblemsSinceLastIrrigation = c.getInt(c.getColumnIndex(EventKey.numberOfProblemsSinceLastIrrigation.toString()));
						int nbrOfComments = c.getInt(c.getColumnIndex(EventKey.numberOfComments.toString()));
						int bristolIndex = c.getInt(c.getColumnIndex(EventKey.bristolIndex.toString()));
						int bowelOpenings = c.getInt(c.getColumnIndex(EventKey.bowelOpenings.toString()));
						int bristolIndexOfBowelOpenings = c.getInt(c.getColumnIndex(EventKey.bristolIndexOfBowelOpening.toString()));
						String comment = c.getString(c.getColumnIndex(EventKey.comment.toString()));
						int problemsCopied = c.getInt(c.getColumnIndex(EventKey.problemsCopied.toString()));
						EventRating rating = new EventRating( new ArrayList<Question>(), satisfactionRating, completeRating, 
								nbrOfProblemsDuringIrrigation, nbrOfProblemsSinceLastIrrigation, nbrOfComments, bristolIndex, bowelOpenings,
								bristolIndexOfBowelOpenings, comment, problemsCopied );
						
						int deleted = c.getInt(c.getColumnIndex(EventKey.deleted.toString()));
						int dateModified = c.getInt(c.getColumnIndex(EventKey.dateManuallyModified.toString()));
						int durationModified = c.getInt(c.getColumnIndex(EventKey.durationModified.toString()));
						int rowId = c.getInt(c.getColumnIndex(EventKey.rowid.toString()));
						
						Event currentEvent = new Event( rowId, compositeId, serialNumber, deviceEvent, rating, date, deleted, dateModified, durationModified  );
						
						events.add(currentEvent);

					} while (c.moveToNext());
				} else {
					status = false;
				}
				c.close();
			}
		}
		catch (SQLiteException except) {
			Log.e(CLASS_NAME, "readEvents: SQLiteException");
			except.printStackTrace();
			status = false;
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}
		return status;
	}

	
	/**
	 * Builds an event with an empty rating and zero deleted and modification flags, adds it to the
	 * cache and stores it with update-then-insert.
	 */
	private void createNewDemoEvent(String serialNumber, long date, DeviceEvent deviceEvent ) {
		EventRating emptyRating = new EventRating(); // defaults
		Event newEvent = new Event(serialNumber, deviceEvent, emptyRating, date, 0, 0, 0); // deleted=0
		events.add(newEvent);
		writeEvent(newEvent);
	}
	
	/**
	 * Returns the file's contents as the single string that DataManager.readAllFileLines produces.
	 */
	private String readDemoEvents(Context ctx, String filename) {
		DataManager dm = DataManager.getInstance(ctx);
		return dm.readAllFileLines(ctx, filename);
	}
	
	/**
	 * Returns the earliest or latest value in the date column across all rows, deleted ones
	 * included, converted from seconds to a Date. Returns null when the table is empty, the cursor
	 * is null or any exception occurs; the cache is not used.
	 */
	public synchronized Date readExtremeDateForEvent(boolean latest) {

		SQLiteDatabase db;
		try {
			db = dm.getDbHelper().getDb();

			// Only the fixed word DESC or ASC is formatted into the SQL.
			String query = String.format(
					"SELECT date FROM events ORDER BY date %s LIMIT 1",
					(latest) ? "DESC" : "ASC"
			);

			Cursor c = dm.rawQuery(db, query, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {

						long unixSeconds =
								c.getLong(c.getColumnIndex(EventKey.date.toString()));

						return new Date(unixSeconds*1000L); // *1000 is to convert seconds to milliseconds
					}
				} finally {
					c.close();
				}
			}
		} catch (Exception e) {
			Log.e(CLASS_NAME, "Couldn't get latest date from events!");
		}
		return null;
	}

	/**
	 * Replaces the cache with the non-deleted events dated at or after the given time, oldest
	 * first, and returns the cache itself. The Date's milliseconds are divided by 1000 and
	 * truncated, so 5999 ms becomes 5 and an event dated 5 s is included.
	 */
	public synchronized ArrayList<Event> eventsAfterDate(Date date) {
		// Locale.US keeps the formatted number in ASCII digits whatever the device locale is.
		String filterOut = String.format(
				Locale.US,
				"%s >= %d AND %s = 0",
				EventKey.date.toString(),
				(date.getTime()/1000),
				EventKey.deleted.toString()
		);
		readEvents(DbHelper.allColumnsAndRowId,
				filterOut, null,
				null, null, "date ASC");

		return events;
	}

	/**
	 * Opens the rating screen for one event. The extras identify the event by serial, by device
	 * start time under "key" and by composite id, and start the question session at index 0,
	 * unlocked and browsing. Each dictionary question is wrapped in a new Question built from it.
	 * The event's stored questions are then read by composite id and passed with those copies to
	 * copyAnswerValues, and the result goes to QuestionsManager.putQuestions. The screen's result
	 * arrives in parentActivity's onActivityResult with requestCode.
	 */
	public static void startRating(Context context, Activity parentActivity, Event currentEvent, int requestCode, String parentTitle, String eventName ) {

		Intent intent = new Intent(context, RateEventActivity.class);
		intent.putExtra("type", RateEventActivity.eventType);
		intent.putExtra("parentTitle", parentTitle);
		intent.putExtra("title", eventName);
		// This passes a string resource id, not the text.
		intent.putExtra("finishButtonId", R.string.finishrating);
		intent.putExtra(EventKey.serial.toString(), currentEvent.getSerialNumber());
		intent.putExtra("key", currentEvent.getDeviceEvent().getStartTime());
		intent.putExtra("parentCompositeId", currentEvent.getCompositeId());
		intent.putExtra("questionIndex", 0);

		intent.putExtra("locked", false);

		intent.putExtra("browsing", true);

		EventsManager em = EventsManager.getInstance(context);
		QuestionsManager qm = QuestionsManager.getInstance(context);

		ArrayList<Question> dictionaryQuestions = new ArrayList<Question>();
		ArrayList<Question> managerQuestions = em.getQuestions();
		for(int idx=0; idx < managerQuestions.size(); idx++) {
			Question q = new Question(managerQuestions.get(idx));
			dictionaryQuestions.add(q);
		}

		ArrayList<Question> eventQuestions = qm.readQuestions(currentEvent.getCompositeId());
		eventQuestions = qm.copyAnswerValues(eventQuestions, dictionaryQuestions);
		// putQuestions runs before startActivityForResult, so QuestionsManager already holds the
		// prepared questions when the screen opens.
		qm.putQuestions(eventQuestions);

		parentActivity.startActivityForResult(intent, requestCode);
	}
}
