// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: opens the named file under
// the context's database path through the stand-in SQLiteDatabase (no encryption: the password
// is accepted, not applied; the hook runs on each open) and creates or upgrades it to the given
// version in one transaction, as SQLCipher's helper does.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final SQLiteDatabase.CursorFactory factory;
	private final int newVersion;
	private final SQLiteDatabaseHook hook;
	private SQLiteDatabase database = null;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook) {
		if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);
		this.context = context;
		this.name = name;
		this.factory = factory;
		this.newVersion = version;
		this.hook = hook;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (database != null && database.isOpen()) {
			return database;
		}
		File file = context.getDatabasePath(name);
		File dir = file.getParentFile();
		if (dir != null) dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, factory, hook);
		boolean success = false;
		try {
			int version = db.getVersion();
			if (version != newVersion) {
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					}
					else {
						onUpgrade(db, version, newVersion);
					}
					db.setVersion(newVersion);
					db.setTransactionSuccessful();
				}
				finally {
					db.endTransaction();
				}
			}
			success = true;
		}
		finally {
			if (!success) db.close();
		}
		database = db;
		return db;
	}

	public synchronized void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
		database = null;
	}
}
