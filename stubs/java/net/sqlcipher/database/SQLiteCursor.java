// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteCursor: wraps the cursor that
// android.database.sqlite (run by Robolectric) returns, as a net.sqlcipher.Cursor.
package net.sqlcipher.database;

import android.database.CursorWrapper;

public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {

	SQLiteCursor(android.database.Cursor cursor) {
		super(cursor);
	}
}
