/*
 * Manages bowel evaluations: it loads question sets from JSON through QuestionsManager, caches
 * evaluations read from the "evaluations" table, writes and deletes rows matched on the date
 * column, and decides when the evaluation reminder fires. Callers normally obtain it through
 * getInstance. Every state field except the frequency map is static, so constructing another
 * BowelManager directly replaces the shared context, managers and caches. The readEvaluations
 * overloads clear and refill the evaluation cache, and the date lookups reload it whenever it is
 * empty. Writes and deletes change only the table, never the cache.
 */
package com.calrevia.smart.bowel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.Debug;
import com.calrevia.smart.Reminder;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.util.Date;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class BowelManager
{
	private final String CLASS_NAME = this.getClass().getName();

	private static Context context = null;
	private static DataManager dm = null;
	private static SettingsManager sm = null;
	private static QuestionsManager qm = null;
    private static BowelManager instance = null;
	/**
	 * Holds the list returned by the last readQuestions call.
	 */
	private static ArrayList<Question> questions = null;
	/**
	 * Cache of evaluations that each readEvaluations call refills; putEvaluations can replace it
	 * wholesale.
	 */
	private static ArrayList<BowelEvaluation> evaluations = null;
    /**
     * Maps each frequency setting value to a reminder interval in seconds; it is filled by
     * initReminderFrequencyMap.
     */
    private HashMap<String, Integer> reminderFrequencyMap = null;

	public static final String NbdQuestionsFilename = "NBDQuestions.json";
	public static final String IrrigationQuestionsFilename = "IrrigationQuestions.json";
	
	/**
	 * Sentinel that ShowNbdScoreActivity compares against to hide the previous score.
	 */
	public static final int ScoreUnknown = -1;
    public static final String addEvaluationAction = "addEvaluation";
    public static final String ShowNbdScoreCommand = "show_nbd_score";
	
    /**
     * The constant names double as column names in the evaluations table, because toString on an
     * enum constant yields its name.
     */
    public enum BowelKey
	{
		date,
		nbdQuestionsCompleted,
		irrigationQuestionsCompleted,
		score,
		description,
		isFirst,
		reported,
		changed
	}

    /**
     * Resets questions and evaluations to empty lists on every construction and repoints the
     * static managers at this context.
     */
    public BowelManager( Context context )
    {
    	BowelManager.context = context;
    	dm = DataManager.getInstance( BowelManager.context );
    	qm = QuestionsManager.getInstance( BowelManager.context );
    	sm = SettingsManager.getInstance( BowelManager.context );

    	questions = new ArrayList<Question>();
    	evaluations = new ArrayList<BowelEvaluation>();
    	
    	reminderFrequencyMap = new HashMap<String,Integer>();

    	initReminderFrequencyMap();
    }

    /**
     * Creates the manager on the first call only; later calls ignore the context argument and
     * return the same instance.
     */
    public static synchronized BowelManager getInstance( Context context )
    {
        if( instance == null )
        {
            instance = new BowelManager( context );
        }
        return( instance );
    }
    
    /**
     * Replaces the shared questions list with the parsed result. An empty result is logged as an
     * error but is still returned and kept.
     */
    public synchronized ArrayList<Question> readQuestions( String filename )
    {
    	questions = qm.dictionaryFromJsonWithName( context, filename );
    	if( questions.size() < 1 )
    	{
    		Log.e( CLASS_NAME, "readQuestions: No questions read from file " + filename );
    	}
    	return( questions );
    }
    
    public synchronized ArrayList<BowelEvaluation> getEvaluations()
    {
    	return( evaluations );
    }
    
    /**
     * Linear search over the cache, reloading it first if it is empty; returns null when no
     * evaluation has exactly this date. An empty table leaves the cache empty, so each call
     * queries the database again.
     */
    public synchronized BowelEvaluation getEvaluationByDate( long date )
    {
    	BowelEvaluation evaluation = null;
    	if( evaluations.size() < 1 )
    	{
    		readEvaluations();
    	}
    	for( BowelEvaluation tmp : evaluations )
    	{
    		if( tmp.getDate().longValue() == date )
    		{
    			evaluation = tmp;
    			break;
    		}
    	}
    	return( evaluation );
    }
    
    /**
     * Same lookup as getEvaluationByDate, but returns the position in the cache, or -1 when
     * nothing matches.
     */
    public synchronized int getEvaluationIndexByDate( long date )
    {
    	int index = -1;
    	if( evaluations.size() < 1 )
    	{
    		readEvaluations();
    	}
    	for( int i=0; i<evaluations.size(); i++ )
    	{
    		if( evaluations.get( i ).getDate().longValue() == date )
    		{
    			index = i;
    			break;
    		}
    	}
    	return( index );
    }
    
    /**
     * Stores the caller's list reference itself as the cache, so later changes made through either
     * reference affect both.
     */
    public synchronized void putEvaluations( ArrayList<BowelEvaluation> evaluations )
    {
    	BowelManager.evaluations = evaluations;
    }
    
    /**
     * Upsert keyed on date: it first updates every row with this date and inserts a new row only
     * when none was updated. It returns true if either step succeeded, and false on a failed
     * insert or a SQLiteException.
     */
    public synchronized boolean writeEvaluation( BowelEvaluation evaluation )
	{
		Debug.Log( CLASS_NAME, "writeEvaluation: date=" + evaluation.getDate() + ", nbdQuestionsCompleted=" + evaluation.getNbdQuestionsCompleted() + ", irrigationQuestionsCompleted=" + evaluation.getIrrigationQuestionsCompleted() + ", descr=" + evaluation.getDescription() + ", score=" + evaluation.getScore() + ", isFirst=" + evaluation.getIsFirst() );
		boolean success = false;
		try
		{
			SQLiteDatabase db = dm.getDbHelper().getDb();
			ContentValues values = evaluationToContentValues( evaluation );

			// For a date of 42, the clause reads date = "42", comparing against the quoted text of
			// the date.
			String whereClause = BowelKey.date.toString() + " = \"" + evaluation.getDate().toString() + "\"";
			// Find all rows according to where clause and write evaluation contents to those rows.
			int nbrOfRowsAffected = dm.update( db, "evaluations", values, whereClause, null );
			// An update count of zero or less is taken to mean that no row has this date yet.
			if( nbrOfRowsAffected <= 0 )
			{
				// Nothing was found in the table using the where clause, so insert it.
				if( -1 == dm.insert( db, "evaluations", values ) )
				{
					Log.e( CLASS_NAME, "writeEvaluation: insert failed" );
				}
				else
				{
					success = true;
				}
			}
			else
			{
				success = true;
			}
			if( success )
			{
				Debug.Log( CLASS_NAME, "writeEvaluation: after store: date=" + evaluation.getDate() + ", nbdQuestionsCompleted=" + evaluation.getNbdQuestionsCompleted() + ", irrigationQuestionsCompleted=" + evaluation.getIrrigationQuestionsCompleted() + ", descr=" + evaluation.getDescription() + ", score=" + evaluation.getScore() + ", isFirst=" + evaluation.getIsFirst() );
			}
		}
		catch( SQLiteException e )
		{
			Log.e( CLASS_NAME, "writeEvaluation: SQLiteException" );
			e.printStackTrace();
		}

		return( success );
	}
    
    public synchronized boolean readEvaluations()
	{
		return( readEvaluations( null, null, null, null, null, null ) );
    }

    /**
     * Passes the bare column name as orderBy, so SQLite sorts ascending by default.
     */
    public synchronized boolean readEvaluations( BowelKey sortKey )
	{
		return( readEvaluations( null, null, null, null, null, sortKey.toString() ) );
    }

    public synchronized boolean readEvaluations( BowelKey sortKey, DataManager.SortDirection sortDirection )
	{
		// The direction text comes from SortDirectionStr indexed by the direction's value and
		// follows the column name after a space.
		String orderBy = sortKey.toString() + " " + DataManager.SortDirectionStr[ sortDirection.getValue() ];
		return( readEvaluations( null, null, null, null, null, orderBy ) );
    }

    /**
     * Matches rows on the unquoted numeric date. It returns true even when no rows were deleted,
     * and false only on SQLiteException.
     */
    public synchronized boolean deleteEvaluation( BowelEvaluation evaluation )
	{
		boolean success = true;
		try
		{
			SQLiteDatabase db = dm.getDbHelper().getDb();

			String whereClause = BowelKey.date.toString() + " = " + evaluation.getDate();
			int nbrOfRowsDeleted = dm.delete( db, "evaluations", whereClause, null );
			Debug.Log( CLASS_NAME, "deleteEvaluation: number of deleted rows=" + nbrOfRowsDeleted );
		}
		catch( SQLiteException e )
		{
			Log.e( CLASS_NAME, "deleteEvaluation: SQLiteException" );
			e.printStackTrace();
			success = false;
		}
		return( success );
    }
    
    /**
     * A null where clause deletes every row in the evaluations table.
     */
    public synchronized boolean deleteAllEvaluations()
	{
		boolean success = true;
		try
		{
			SQLiteDatabase db = dm.getDbHelper().getDb();
			int nbrOfRowsDeleted = dm.delete( db, "evaluations", null, null );
			Debug.Log( CLASS_NAME, "deleteAllEvaluations: number of deleted rows=" + nbrOfRowsDeleted );
		}
		catch( SQLiteException e )
		{
			Log.e( CLASS_NAME, "deleteAllEvaluations: SQLiteException" );
			e.printStackTrace();
			success = false;
		}
		return( success );
    }
    
    /**
     * Not synchronized; returns whatever readQuestions last stored, or the empty list set up at
     * construction.
     */
    public ArrayList<Question> getQuestions()
	{
		return( questions );
    }
    
	/**
	 * Every value is stored as a string, and the changed column is always set to "1", so every
	 * write marks its row as changed. The id is not written.
	 */
	public ContentValues evaluationToContentValues( BowelEvaluation evaluation )
	{
		ContentValues values = new ContentValues();
		
		values.put( BowelKey.date.toString(), evaluation.getDate().toString() );
		values.put( BowelKey.nbdQuestionsCompleted.toString(), evaluation.getNbdQuestionsCompleted().toString() );
		values.put( BowelKey.irrigationQuestionsCompleted.toString(), evaluation.getIrrigationQuestionsCompleted().toString() );
		values.put( BowelKey.score.toString(), evaluation.getScore().toString() );
		values.put( BowelKey.description.toString(), evaluation.getDescription() );
		values.put( BowelKey.isFirst.toString(), evaluation.getIsFirst().toString() );
		values.put( BowelKey.changed.toString(), "1" );
		
		return( values );
	}

	/**
	 * Fires only when Reminder.shouldBeActivated reports the reminder due and the stored active
	 * flag, defaulting to false, is not already set. In that case it sets the flag and records the
	 * current time as the last reminder date before returning true. While the flag stays set,
	 * later calls return false and write nothing.
	 */
	public boolean reminderActivated()
	{
		boolean reminderActive = dm.readSysParamAsBoolean( DataManager.SysParamKey.bowelReminderActive, Boolean.valueOf( false ) );
		boolean reminderActivated = false;

		boolean reminderDue = Reminder.shouldBeActivated( sm, SettingsManager.SettingKey.bowelevaluationfrequency, reminderFrequencyMap, dm, DataManager.SysParamKey.lastBowelReminderDate );
		if( reminderDue && !reminderActive )
		{
			dm.writeSysParam( DataManager.SysParamKey.bowelReminderActive, Boolean.valueOf( true ) );
			Long now = Date.now();
			dm.writeSysParam( DataManager.SysParamKey.lastBowelReminderDate, now );
			Debug.Log( CLASS_NAME, "reminderActivated: " + DataManager.SysParamKey.lastBowelReminderDate.toString() + "=" + now );
			reminderActivated = true;
		}
		return( reminderActivated );
	}
	
	/**
	 * The cache is cleared before querying, so an exception or an empty result leaves it empty.
	 * The method returns false when the cursor has no rows, true when rows were read, and also
	 * true when the query returns a null cursor.
	 */
	private synchronized boolean readEvaluations( String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy )
	{
		boolean success = false;
		try
		{
			evaluations.clear();

			SQLiteDatabase db = dm.getDbHelper().getDb();
			Cursor c = dm.query( db, "evaluations", columns, selection, selectionArgs, groupBy, having, orderBy );
			if( c != null )
			{
				success = true;
				if( c.moveToFirst() )
				{
					do
					{
						Long date = c.getLong( c.getColumnIndex( BowelKey.date.toString() ) );
						Integer nbdQuestionsCompleted = c.getInt( c.getColumnIndex( BowelKey.nbdQuestionsCompleted.toString() ) );
						Integer irrigationQuestionsCompleted = c.getInt( c.getColumnIndex( BowelKey.irrigationQuestionsCompleted.toString() ) );
						Integer score = c.getInt( c.getColumnIndex( BowelKey.score.toString() ) );
						String descr = c.getString( c.getColumnIndex( BowelKey.description.toString() ) );
						Integer isFirst = c.getInt( c.getColumnIndex( BowelKey.isFirst.toString() ) );
						// The id is not read from the row, so every loaded evaluation has id 0.
						BowelEvaluation evaluation = new BowelEvaluation( 0, date, nbdQuestionsCompleted, irrigationQuestionsCompleted, score, descr, isFirst );
						Debug.Log( CLASS_NAME, "readEvaluations: date=" + evaluation.getDate() + ", nbdQuestionsCompleted=" + evaluation.getNbdQuestionsCompleted() + ", irrigationQuestionsCompleted=" + evaluation.getIrrigationQuestionsCompleted() + ", descr=" + evaluation.getDescription() + ", score=" + evaluation.getScore() + ", isFirst=" + evaluation.getIsFirst() );
						evaluations.add( evaluation );
					} while( c.moveToNext() );
				}
				else
				{
					success = false;
				}
				c.close();
			}
			else
			{
				success = true;
			}
		}
		catch( SQLiteException e )
		{
			Log.e( CLASS_NAME, "readEvaluations: SQLiteException" );
			e.printStackTrace();
		}
		return( success );
	}
	
	/**
	 * Intervals are in seconds; for example, every other week is 14 × 86400 = 1,209,600. A month
	 * is counted as 30 days and a year as 365, and "never" maps to 0.
	 */
	private void initReminderFrequencyMap()
	{
		reminderFrequencyMap.clear();
		reminderFrequencyMap.put( "bowelevaluationfrequency_everyweek", 7 * (24 * 60 * 60) );
		reminderFrequencyMap.put( "bowelevaluationfrequency_everyotherweek", 14 * (24 * 60 * 60) );
		reminderFrequencyMap.put( "bowelevaluationfrequency_monthly", 30 * (24 * 60 * 60) );
		reminderFrequencyMap.put( "bowelevaluationfrequency_everythreemonths", 90 * (24 * 60 * 60) );
		reminderFrequencyMap.put( "bowelevaluationfrequency_onceayear", 365 * (24 * 60 * 60) );
		reminderFrequencyMap.put( "bowelevaluationfrequency_never", 0 );
	} 
}
