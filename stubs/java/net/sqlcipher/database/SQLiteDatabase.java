// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: SQLCipher's native libraries
// are built for Android devices and cannot load in Robolectric's JVM, so every call is handed on
// to android.database.sqlite (which Robolectric runs) and the file is stored without encryption:
// passwords and KEY clauses are accepted, not applied. rawExecSQL turns "ATTACH ... KEY ..." into
// a plain ATTACH and runs "SELECT sqlcipher_export('alias')" as a copy of the main database's
// schema and rows into the attached one.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps one android.database.sqlite.SQLiteDatabase and forwards calls to it; the calls that run
 * SQL rethrow its SQLiteException through translate as this package's SQLiteException, and only
 * rawExecSQL adds logic of its own, matching the whole statement against the EXPORT and then the
 * ATTACH_KEY pattern.
 */
public class SQLiteDatabase {

	/** Accepted and not used (the app passes null). */
	public interface CursorFactory {
	}

	private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^\\s*(ATTACH\\s.*?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*$");
	private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*$");
	private static final Pattern CREATE = Pattern.compile("(?is)^\\s*(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|TRIGGER|VIEW)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)");

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** Nothing to load: android.database.sqlite needs no native library of its own. */
	public static synchronized void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
		SQLiteDatabase database;
		try {
			database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
		// Unlike SQLCipher, any password opens the file and reads its contents, so a wrong
		// password does not fail here.
		if (hook != null) hook.preKey(database);
		// the password would be applied here: it is not
		if (hook != null) hook.postKey(database);
		return database;
	}

	private static SQLiteException translate(android.database.sqlite.SQLiteException e) {
		return new SQLiteException(e.getMessage(), e);
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			db.execSQL(sql, bindArgs);
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	public void rawExecSQL(String sql) {
		Matcher export = EXPORT.matcher(sql);
		if (export.matches()) {
			exportTo(export.group(1).replace("''", "'"));
			return;
		}
		Matcher attach = ATTACH_KEY.matcher(sql);
		// Unlike SQLCipher, the attached database is not keyed. Any statement that does not match
		// as a whole, such as a KEY clause followed by more SQL, runs as given.
		execSQL(attach.matches() ? attach.group(1) : sql);
	}

	/** sqlcipher_export(alias): tables and their rows, then indexes, triggers and views. */
	private void exportTo(String alias) {
		String target = quote(alias) + ".";
		try {
			db.beginTransaction();
			try {
				for (String[] entry : schema("type = 'table'")) {
					db.execSQL(qualify(entry[1], target));
					db.execSQL("INSERT INTO " + target + quote(entry[0]) + " SELECT * FROM main." + quote(entry[0]));
				}
				if (hasSequence()) {
					db.execSQL("DELETE FROM " + target + "sqlite_sequence");
					db.execSQL("INSERT INTO " + target + "sqlite_sequence SELECT * FROM main.sqlite_sequence");
				}
				for (String[] entry : schema("type <> 'table'")) {
					db.execSQL(qualify(entry[1], target));
				}
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	private boolean hasSequence() {
		android.database.Cursor c = db.rawQuery("SELECT 1 FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null);
		try {
			return c.moveToFirst();
		}
		finally {
			c.close();
		}
	}

	/** name and sql of the main database's own objects matching where, in creation order. */
	private List<String[]> schema(String where) {
		List<String[]> result = new ArrayList<String[]>();
		android.database.Cursor c = db.rawQuery("SELECT name, sql FROM main.sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND " + where + " ORDER BY rowid", null);
		try {
			while (c.moveToNext()) {
				result.add(new String[] {c.getString(0), c.getString(1)});
			}
		}
		finally {
			c.close();
		}
		return result;
	}

	private static String qualify(String createSql, String target) {
		Matcher m = CREATE.matcher(createSql);
		if (!m.find()) throw new SQLiteException("sqlcipher_export: cannot copy " + createSql);
		return m.group(1) + target + createSql.substring(m.end());
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return new SQLiteCursor(db.rawQuery(sql, selectionArgs));
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		try {
			return new SQLiteCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		try {
			return db.insert(table, nullColumnHack, values);
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	public long replace(String table, String nullColumnHack, ContentValues initialValues) {
		try {
			return db.replace(table, nullColumnHack, initialValues);
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		}
		catch (android.database.sqlite.SQLiteException e) {
			throw translate(e);
		}
	}

	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	public String getPath() {
		return db.getPath();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void close() {
		db.close();
	}
}
