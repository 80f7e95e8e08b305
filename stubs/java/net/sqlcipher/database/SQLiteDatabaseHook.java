// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: preKey runs right after
// the file is opened, postKey right after the (not applied) key, as SQLCipher runs them.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);
	void postKey(SQLiteDatabase database);
}
