// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: thrown by the stand-in
// SQLiteDatabase in place of the android.database.sqlite.SQLiteException it gets.
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

	public SQLiteException(String message) {
		super(message);
	}

	public SQLiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
