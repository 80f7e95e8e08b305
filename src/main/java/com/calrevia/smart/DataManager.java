/*
 * Provides the app's data access through a single instance. It owns the SQLCipher-backed DbHelper
 * and reads and writes system parameters, kept as strings in the private "SysParams"
 * SharedPreferences file. The constructor stores the context first, reads the demo flag from those
 * preferences, and then opens either the demo or the normal database file through init. init can
 * be called again to switch files, and it closes the previous helper. The query, insert, update,
 * replace and delete wrappers work on a database the caller passes in; they catch SQLiteException,
 * log it and return null, 0 or the given values. The parameter and database wrappers are
 * synchronized on the instance.
 */
package com.calrevia.smart;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.calrevia.smart.util.Convert;
import com.calrevia.smart.util.File;

import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DataManager {
	/**
	 * getValue indexes SortDirectionStr: Ascending gives "ASC" and Descending gives "DESC".
	 */
	public static enum SortDirection { Ascending(0), Descending(1); 
		private final int value; 
		private SortDirection(int value) { this.value = value; } 
		public int getValue() { return value; }
	}
	public static final String[] SortDirectionStr = { "ASC", "DESC" };
	/**
	 * Each value is stored under its constant's name via toString, so renaming a constant loses
	 * access to its stored value.
	 */
	public static enum SysParamKey { 
														startedPreviously,
														demo,
														pinCodeValue,
														eventSortOrder, 
														lastBowelReminderDate, 
														bowelReminderActive, 
														lastReportReminderDate, 
														reportReminderActive, 
											 	 	 	lastTaiReminderDate, 
											 	 	 	taiReminderFrequencyInSeconds, 
											 	 	 	taiTimeOfDay,
											 	 	 	termsOfUseApproved,
											 	 	 	serverGeneratedId,
											 	 	 	reminderFillPersonalInformation,
											 	 	 	serverGeneratedDebugId }

	public static final String DB_NAME = "smart.db"; 
	public static final String DEMO_DB_NAME = "smartdemo.db"; 
	public static final int DB_VERSION = 1;
	public static final String PreferencesName = "SysParams";
	
	/**
	 * The field is static, so the most recently constructed instance's context is the one init and
	 * every parameter method use.
	 */
	private static Context context;
	private static DataManager instance = null;
	private final String CLASS_NAME = getClass().getName();
	/**
	 * The field is static and replaced by init, so a reference kept from before a later init
	 * points to a closed helper.
	 */
	private static DbHelper dbHelper = null;
	
	public DataManager(Context ctx) {
		
		// The context must be set before readSysParamAsBoolean, which opens the preferences
		// through it.
		context = ctx;
		if (readSysParamAsBoolean(SysParamKey.demo, false)) {
			init(DEMO_DB_NAME);
		} else {
			init(DB_NAME);
		}
	}
	
	/**
	 * Only the first call's context is used to construct the instance; later context arguments are
	 * ignored.
	 */
	public synchronized static DataManager getInstance(Context ctx) {
		if (instance == null) {
			SQLiteDatabase.loadLibs(SmartApplication.getInstance());
			instance = new DataManager(ctx);
		}
		
		return instance;
	}
	
	/**
	 * Closes and drops any existing helper before creating one for dbName, so only one helper is
	 * held at a time.
	 */
	public void init(String dbName) {
		if (dbHelper != null) {		
			dbHelper.close(); 
			dbHelper = null;			
		}
		SQLiteDatabase.loadLibs(SmartApplication.getInstance());
		dbHelper = new DbHelper(context, dbName, new DbHelper.DbHook());
	}

	
	public DbHelper getDbHelper() {
		return dbHelper;
	}


    /**
     * Reads a whole asset file from the given context's assets; an IOException yields null after
     * it is logged.
     */
    public synchronized String readAllFileLines(Context contextToUse, String fileName) {
    	String s = null; 

    	try {
    		InputStream is = contextToUse.getAssets().open(fileName);
    		s = File.readAllLines(is);
    		is.close();
    	} catch (IOException e) {
    		Log.e(CLASS_NAME, "readAllFileLines: Exception");
    		e.printStackTrace();
    	}
        return(s);
    }

	
	// SysParams handling
	public synchronized void clearAllSysParams() {
		SharedPreferences paramSettings = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = paramSettings.edit();
		// clear followed by commit removes every parameter, including the demo flag, and commit
		// writes before returning.
		editor.clear();
		editor.commit();	
	}

	public synchronized void writeSysParam(SysParamKey key, String value) {
		SharedPreferences paramSettings = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = paramSettings.edit();
		// Every type is stored as a string under the key's name.
		editor.putString(key.toString(), value);
		editor.commit();	
	}

	/**
	 * value.toString throws on a null Integer, Long or Boolean in all three overloads.
	 */
	public synchronized void writeSysParam(SysParamKey key, Integer value) {
		writeSysParam(key, value.toString());	
	}

	public synchronized void writeSysParam(SysParamKey key, Long value) {
		writeSysParam(key, value.toString());	
	}

	public synchronized void writeSysParam(SysParamKey key, Boolean value) {
		writeSysParam(key, value.toString());	
	}

	public synchronized String readSysParam(SysParamKey key, String defaultValue) {
		SharedPreferences paramSettings = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		return paramSettings.getString(key.toString(), defaultValue);
	}
	
	public synchronized String readSysParam(SysParamKey key) {
		return readSysParam(key, "");
	}

	public synchronized Integer readSysParamAsInteger(SysParamKey key, Integer defaultValue) {
		// The default serves both as the value for a missing key and as the fallback passed to
		// Convert.StringToInt; defaultValue must not be null, since its toString is called.
		return Convert.StringToInt(readSysParam(key, defaultValue.toString()), defaultValue);
	}
	
	public synchronized Integer readSysParamAsInteger(SysParamKey key) {
		return readSysParamAsInteger(key, 0);
	}

	public synchronized Boolean readSysParamAsBoolean(SysParamKey key, Boolean defaultValue) {
		// Boolean.parseBoolean is true only for "true" in any letter case, so a stored "yes" or
		// "1" reads as false.
		return Boolean.parseBoolean(readSysParam(key, defaultValue.toString()));
	}
	
	public synchronized Boolean readSysParamAsBoolean(SysParamKey key) {
		return readSysParamAsBoolean(key, false);
	}

	/**
	 * Copies the first row of the result into data as strings keyed by column name; any further
	 * rows are ignored.
	 */
	public synchronized ContentValues query(SQLiteDatabase db, ContentValues data, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		net.sqlcipher.Cursor c;
		int i;
		
		try {
			c = db.query(table, columns, selection,selectionArgs, groupBy, having, orderBy);
		    try {
		    	// A null cursor or an empty result clears data, so an empty ContentValues means no
		    	// row matched.
		    	if (c != null && c.moveToFirst()){
		    		for (i = 0; i < c.getColumnCount(); i++) {
		    			try {
			    			data.put(c.getColumnName(i), c.getString(i));				    	
		    			} catch (IllegalArgumentException f1) {
		    				data.clear();
		    			}
		    		}
		    	} else {
		    		data.clear();
		    	}
		    } 
		    finally {
		    	// The cursor is closed here even if copying throws; the returned ContentValues
		    	// holds only copied strings.
		    	if (c != null) {
		    		c.close();		    		
		    	}
		    }
		} catch (SQLiteException eSql) {
			Log.e(CLASS_NAME, "ContentValues query: SQLiteException");
			eSql.printStackTrace();
		}

		return (data);
	}
	
	/**
	 * Returns the open cursor, or null after an SQLiteException; the caller must close the cursor.
	 */
	public synchronized Cursor query(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		net.sqlcipher.Cursor c = null;
		
		try {
			c = db.query(table, columns, selection,selectionArgs, groupBy, having, orderBy);
		} catch (SQLiteException eSql) {
			Log.e(CLASS_NAME, "Cursor query: SQLiteException");
			eSql.printStackTrace();
		}
		
		return c;
	}
	
	/**
	 * Follows the same contract as the cursor query: null on error, and the caller closes the
	 * cursor.
	 */
	public synchronized Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
		net.sqlcipher.Cursor c = null;
		
		try {
			c = db.rawQuery(sql, selectionArgs);
		} catch (SQLiteException eSql) {
			Log.e(CLASS_NAME, "rawQuery: SQLiteException");
			eSql.printStackTrace();
		}
		
		return c;
	}

	/**
	 * A caught SQLiteException yields 0; otherwise the library's insert result is returned.
	 */
	public synchronized long insert(SQLiteDatabase db, String table, ContentValues data) {
		long result = 0;
		
		try {
			result = db.insert(table, null, data);
		} catch (SQLiteException eSql) {
			Log.e(CLASS_NAME, "insert: SQLiteException");
			eSql.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the number of rows the library reports as changed, or 0 after a caught exception.
	 */
	public synchronized int update(SQLiteDatabase db, String table, ContentValues data, String whereClause, String[] whereArgs) {
		int result = 0;
		
		try {
			result = db.update(table, data, whereClause, whereArgs);
		} catch (SQLiteException eSql) {
			Log.e(CLASS_NAME, "insert: SQLiteException");
			eSql.printStackTrace();
		}

		return result;
	}

	/**
	 * replace inserts a row, or replaces one whose key conflicts; it returns 0 after a caught
	 * exception.
	 */
	public synchronized long replace(SQLiteDatabase db, String table, ContentValues data) {
		long result = 0;
		
		try {
			result = db.replace(table, null, data);
		} catch (SQLiteException eSql) {
			Log.e(CLASS_NAME, "replace: SQLiteException");
			eSql.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the library's count of deleted rows, or 0 after a caught exception.
	 */
	public synchronized int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
		int result = 0;
		
		try {
			result = db.delete(table, whereClause, whereArgs);
		} catch (SQLiteException eSql) {
			Log.e(CLASS_NAME, "delete: SQLiteException");
			eSql.printStackTrace();
		}
		
		return result;
	}

	/**
	 * A null where clause sets no condition, so every row of the table is deleted.
	 */
	public synchronized int emptyTable(SQLiteDatabase db, String table) {
		return delete(db, table, null, null);
	}
}
