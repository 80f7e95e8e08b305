// Stand-in for SQLCipher's net.sqlcipher.Cursor (its native library cannot load under
// Robolectric): the cursor type that the stand-in SQLiteDatabase returns, an android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
