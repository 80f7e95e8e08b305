package com.calrevia.smart;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.calrevia.smart.bowel.BowelManager;
import com.calrevia.smart.device.DeviceManager;
import com.calrevia.smart.events.EventsManager;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.settings.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Schema version comes from DataManager.DB_VERSION; a version change goes through onUpgrade, which
 * drops and rebuilds the data tables rather than migrating them.
 */
public class DbHelper extends SQLiteOpenHelper {

	private final String CLASS_NAME = getClass().getSimpleName();

	//database
	private Context context = null;
	/**
	 * Passphrase for every getWritableDatabase call and for the KEY of the encrypted copy made
	 * from assets; it is fixed in the constructor before upgradeDatabase needs it.
	 */
	private String databaseKey;
	/**
	 * File name under the app's database directory; upgradeDatabase checks it to decide whether
	 * there is anything to migrate.
	 */
	private String dbName;

	//settings table
	public final static String SETTINGS_TABLE_NAME = "settings";
	/**
	 * The key primary key allows one row per setting, and server_sync defaults to 1, so a setting
	 * counts as synced unless set to 0, as upgradeDatabase does for pincode.
	 */
	private String getSettingTableCreateEntries() {
		String sql = "CREATE TABLE "
				+ SETTINGS_TABLE_NAME
				+ " ("
				+ "key"
				+ " VARCHAR(255) PRIMARY KEY, "
				+ "value"
				+ " VARCHAR(255), "
				+ "reported"
				+ " TEXT DEFAULT NULL, "
				+ "server_sync"
				+ " INTEGER NOT NULL DEFAULT 1)";
		Debug.Log(CLASS_NAME, "getSettingTableCreateEntries: sql=" + sql);
		return sql;
	}
	/**
	 * Returns two CREATE INDEX statements joined into one string, which onCreate passes to a
	 * single execSQL call.
	 */
	private String getSettingTableCreateIndexes() {
		String sql = "CREATE INDEX idxSettingsValue ON " + SETTINGS_TABLE_NAME + " (value);"
				+ "CREATE INDEX idxSettingsSynced ON " + SETTINGS_TABLE_NAME + " (server_sync);";
		Debug.Log(CLASS_NAME, "getSettingTableCreateIndexes: sql=" + sql);
		return sql;
	}

	//events table
	public final static String EVENTS_TABLE_NAME = "events";
	/**
	 * Column names come from EventsManager.EventKey so the schema follows the keys that manager
	 * uses; the columns from durationModified onward correspond to the ALTER TABLE additions in
	 * upgradeDatabase, which give older databases this column set.
	 */
	private String getEventTableCreateEntries() {
		return new StringBuilder()
		.append("CREATE TABLE ").append(EVENTS_TABLE_NAME).append("(")
		.append(EventsManager.EventKey.compositeId.toString()).append(" VARCHAR(250) PRIMARY KEY,")
		.append(EventsManager.EventKey.startTime.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.serial.toString()).append(" VARCHAR(30),")
		.append(EventsManager.EventKey.number.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.date.toString()).append(" REAL,")
		.append(EventsManager.EventKey.totalTime.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.irrigationTime.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.averageBalloonSize.toString()).append(" REAL,")
		.append(EventsManager.EventKey.maximumBalloonSize.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.waterAmount.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.averageFlowRate.toString()).append(" REAL,")
		.append(EventsManager.EventKey.maximumFlowRate.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.satisfactionRating.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.completeRating.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.numberOfProblemsDuringIrrigation.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.numberOfProblemsSinceLastIrrigation.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.numberOfComments.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.bristolIndex.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.bowelOpenings.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.bristolIndexOfBowelOpening.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.comment.toString()).append(" TEXT,")
		.append(EventsManager.EventKey.deleted.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.problemsCopied.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.dateManuallyModified.toString()).append(" INTEGER,")
		.append(EventsManager.EventKey.durationModified.toString()).append(" INTEGER NOT NULL DEFAULT 0,")
		.append(EventsManager.EventKey.settingsForWater1.toString()).append(" INTEGER NOT NULL DEFAULT 0,")
		.append(EventsManager.EventKey.settingsForWater2.toString()).append(" INTEGER NOT NULL DEFAULT 0,")
		.append(EventsManager.EventKey.settingsForMaximumWaterVolume.toString()).append(" INTEGER NOT NULL DEFAULT 0,")
		.append(EventsManager.EventKey.changed.toString()).append(" INTEGER NOT NULL DEFAULT 0,")
		.append(EventsManager.EventKey.reported.toString()).append(" TEXT NOT NULL DEFAULT 0,")
		.append(EventsManager.EventKey.waterFlow.toString()).append(" BLOB DEFAULT NULL,")
		.append(EventsManager.EventKey.balloonPressure.toString()).append(" BLOB DEFAULT NULL,")
		.append(EventsManager.EventKey.ecuVersion.toString()).append(" TEXT DEFAULT '',")
		.append(EventsManager.EventKey.balloonPressure1Hz.toString()).append(" BLOB DEFAULT NULL,")
		.append(EventsManager.EventKey.settingsCatheterType.toString()).append(" INTEGER NOT NULL DEFAULT 0,")
		.append(EventsManager.EventKey.settingsForMaxBalloonSize.toString()).append(" INTEGER NOT NULL DEFAULT 0,")
                .append(EventsManager.EventKey.logData.toString()).append(" BLOB DEFAULT NULL)")
		.toString();
	}
	/**
	 * Index targets are literal column names and must stay equal to the EventKey names used in the
	 * CREATE TABLE string, or index creation fails.
	 */
	private String getEventTableCreateIndexes() {
		return "CREATE INDEX idxEventsStartTime ON " + EVENTS_TABLE_NAME + " (startTime);\n"
				+ "CREATE INDEX idxEventsSerial ON " + EVENTS_TABLE_NAME + " (serial);\n"
				+ "CREATE INDEX idxEventsNumber ON " + EVENTS_TABLE_NAME + " (number);\n"
				+ "CREATE INDEX idxEventsDate ON " + EVENTS_TABLE_NAME + " (date);\n"
				+ "CREATE INDEX idxEventsTotalTime ON " + EVENTS_TABLE_NAME + " (totalTime);\n"
				+ "CREATE INDEX idxEventsMaximumBalloonSize ON " + EVENTS_TABLE_NAME + " (maximumBalloonSize);\n"
				+ "CREATE INDEX idxEventsWaterAmount ON " + EVENTS_TABLE_NAME + " (waterAmount);\n"
				+ "CREATE INDEX idxEventsAverageFlowRate ON " + EVENTS_TABLE_NAME + " (averageFlowRate);\n"
				+ "CREATE INDEX idxEventsSatisfactionRating ON " + EVENTS_TABLE_NAME + " (satisfactionRating);\n"
				+ "CREATE INDEX idxEventsCompleteRating ON " + EVENTS_TABLE_NAME + " (completeRating);\n"
				+ "CREATE INDEX idxEventsChanged ON " + EVENTS_TABLE_NAME + " (changed);\n"
				+ "CREATE INDEX idxEventsDeleted ON " + EVENTS_TABLE_NAME + " (deleted);";
	}

	//evaluations table
	public final static String EVALUATIONS_TABLE_NAME = "evaluations";
	/**
	 * date is a REAL primary key, so two evaluations can't share a timestamp; oldDate is nullable
	 * and has no index.
	 */
	public String getEvaluationsTableCreateEntries() {
		String sql = "CREATE TABLE " + EVALUATIONS_TABLE_NAME + "("
				+ BowelManager.BowelKey.date.toString() + " REAL PRIMARY KEY,"
				+ BowelManager.BowelKey.nbdQuestionsCompleted.toString() + " INTEGER,"
				+ BowelManager.BowelKey.irrigationQuestionsCompleted.toString() + " INTEGER,"
				+ BowelManager.BowelKey.score.toString() + " INTEGER,"
				+ BowelManager.BowelKey.description.toString() + " TEXT,"
				+ BowelManager.BowelKey.isFirst.toString() + " INTEGER,"
				+ "changed INTEGER NOT NULL DEFAULT 0,"
				+ "reported TEXT NOT NULL DEFAULT 0,"
				+ "oldDate REAL DEFAULT NULL)";
		Debug.Log(CLASS_NAME, "getEvaluationsTableCreateEntries: sql=" + sql);
		return sql;
	}
	private String getEvaluationsTableCreateIndexes() {
		return "CREATE INDEX idxEvaluationsChanged ON " + EVALUATIONS_TABLE_NAME + " (changed);";
	}

	//questions table
	public final static String QUESTIONS_TABLE_NAME = "questions";
	public String getQuestionsTableCreateEntries() {
		String sql = "CREATE TABLE " + QUESTIONS_TABLE_NAME + "("
				+ QuestionsManager.QuestionKey.compositeId + " VARCHAR(250) PRIMARY KEY,"
				+ QuestionsManager.QuestionKey.value + " TEXT)";
		Debug.Log(CLASS_NAME, "getQuestionsTableCreateEntries: sql=" + sql);
		return sql;
	}

	//answers table
	public final static String ANSWERS_TABLE_NAME = "answers";
	/**
	 * Answer ids in this table are renamed in place by upgradeDatabase when they end in the old
	 * question3 suffixes.
	 */
	public String getAnswersTableCreateEntries() {
		String sql = "CREATE TABLE " + ANSWERS_TABLE_NAME + "("
				+ QuestionsManager.AnswerKey.compositeId + " VARCHAR(250) PRIMARY KEY,"
				+ QuestionsManager.AnswerKey.value + " TEXT)";
		Debug.Log(CLASS_NAME, "getAnswersTableCreateEntries: sql=" + sql);
		return sql;
	}

	//devices table
	public final static String DEVICES_TABLE_NAME = "devices";
	public String getDevicesTableCreateEntries() {
		String sql = "CREATE TABLE " + DEVICES_TABLE_NAME + "("
				+ DeviceManager.DeviceKey.serial + " VARCHAR(30) PRIMARY KEY,"
				+ DeviceManager.DeviceKey.description + " TEXT)";
		Debug.Log(CLASS_NAME, "getDevicesTableCreateEntries: sql=" + sql);
		return sql;
	}

	//terms and conditions table
	public final static String TERMS_APPROVED_TABLE_NAME = "termsapproved";
	public final static String TERMS_APPROVED_TABLE_TERMS = "terms";
	public final static String TERMS_APPROVED_TABLE_ACCEPTANCE_DATE = "acceptance_date";
	/**
	 * The same statement upgradeDatabase runs when the table is missing; id autoincrements, so
	 * each acceptance gets its own row. This builder logs only when the tag is loggable at DEBUG
	 * and Debug.IsTurnedOn is also set.
	 */
	public String getTermsTableCreateEntries() {
		String sql = "CREATE TABLE " + TERMS_APPROVED_TABLE_NAME + "(\n"
				+ "\tid INTEGER PRIMARY KEY AUTOINCREMENT,\n"
				+ "\t" + TERMS_APPROVED_TABLE_TERMS + " TEXT,\n"
				+ "\t" + TERMS_APPROVED_TABLE_ACCEPTANCE_DATE + " INTEGER\n"
				+ ");\n;";
		if (Log.isLoggable(CLASS_NAME, Log.DEBUG)) {
			Debug.Log(CLASS_NAME, "getTermsTableCreateEntries: sql=" + sql);
		}
		return sql;
	}
	/**
	 * Projection that returns the implicit rowid together with every declared column.
	 */
	public static String[] allColumnsAndRowId = {"rowid", "*"};
	/**
	 * Prefix for the drop statements in onDelete; IF EXISTS keeps a missing table from throwing.
	 */
	private final String SQL_DELETE = "DROP TABLE IF EXISTS ";

	public DbHelper(Context context, String name, SQLiteDatabaseHook hook) {
		super(context, name, null, DataManager.DB_VERSION, hook);
		this.context = context;
		dbName = name;

		// setup database
		databaseKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The random half of the key is made once and saved under SysParamsKey; later instances
		// reuse it, so the passphrase stays the same across launches as long as the preferences
		// and the Android ID stay unchanged.
		final SharedPreferences prefs = this.context.getSharedPreferences("SysParams", Context.MODE_PRIVATE);
		String oldKey = prefs.getString("SysParamsKey", null);
		if (oldKey == null) {
			SecretKey sharedKey = generateKey();
			String sharedKeyValue;
			// 32 key bytes encoded URL-safe with no padding and no line breaks give a 43-character
			// string.
			if (sharedKey != null) sharedKeyValue = Base64.encodeToString(sharedKey.getEncoded(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			else sharedKeyValue = "FALLBACK_KEY_PLACEHOLDER";
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("SysParamsKey", sharedKeyValue);
			// commit stores the value before the getString below reads it back.
			editor.commit();
		}
		// The passphrase is the Android ID followed directly by the stored key string, with no
		// separator.
		databaseKey = databaseKey + prefs.getString("SysParamsKey", null);

		// Migrating inside the constructor means each helper instance brings an existing file up
		// to date before getDb is called.
		upgradeDatabase();
	}

	/**
	 * Runs regardless of onUpgrade's version check. Each try block is independent: the first
	 * failing statement, usually a duplicate column from an earlier run, ends its block and the
	 * rest of that block is skipped, while later blocks still run.
	 */
	private void upgradeDatabase() {
		// A fresh install has no file here; its schema comes from onCreate or the asset copy
		// instead.
		if (dbExists(dbName)) {
			// Opening the database can run onCreate or onUpgrade first, so the statements below
			// may meet tables that already have every column.
			SQLiteDatabase db = getWritableDatabase(databaseKey);

			// Add new column (durationModified) to event table
			try {
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD durationModified INTEGER NOT NULL DEFAULT 0;");
			}
			catch (Exception ex) {
				// Ignore, it is already created
			}
			// If the terms table already exists, the CREATE fails and the ALTER after it is
			// skipped; the block above has already tried that column on its own.
			try {
				// Create Terms and Conditions table
				db.execSQL("CREATE TABLE " + TERMS_APPROVED_TABLE_NAME + "(\n"
						+ "\tid INTEGER PRIMARY KEY AUTOINCREMENT,\n"
						+ "\t" + TERMS_APPROVED_TABLE_TERMS + " TEXT,\n"
						+ "\t" + TERMS_APPROVED_TABLE_ACCEPTANCE_DATE + " INTEGER\n"
						+ ");\n;");
				Log.i(CLASS_NAME, "Terms and Conditions table created!");
				// Add new column (durationModified) to events table
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD durationModified INTEGER NOT NULL DEFAULT 0;");
			}
			catch (Exception ex) {
				// Ignore, it is already created
			}
			// Statements run in order and the first failure ends the block, so this chain,
			// including the pincode sync exclusion and the evaluations columns, completes only on
			// a database that lacks all of these columns.
			try {
				// Add new column (settingsForWater1) to events table
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD settingsForWater1 INTEGER NOT NULL DEFAULT 0");
				// Add new column (settingsForWater2) to events table
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD settingsForWater2 INTEGER NOT NULL DEFAULT 0");
				// Add new column (settingsForMaximumWaterVolume) to events table
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD settingsForMaximumWaterVolume INTEGER NOT NULL DEFAULT 0");
				// Add new column (waterFlow) to events table
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD waterFlow BLOB DEFAULT NULL");
				// Add new column (balloonPressure) to events table
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD balloonPressure BLOB DEFAULT NULL");
				// Add new column (changed) to events table
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD changed INTEGER NOT NULL DEFAULT 1");
				// Add new column (reported) to events table
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD reported TEXT DEFAULT NULL");
				// Add new column (reported) to settings table
				db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD reported TEXT DEFAULT NULL");
				// Add new column (server_sync) to settings table
				db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD server_sync INTEGER NOT NULL DEFAULT 1");
				// Make sure PinCode is not synchronized
				db.execSQL("UPDATE settings SET server_sync = 0 WHERE key = 'pincode'");
				Log.i(CLASS_NAME, "Settings reported and sync columns created!");
				// Add new column (changed) to evaluations table
				db.execSQL("ALTER TABLE " + EVALUATIONS_TABLE_NAME + " ADD changed INTEGER NOT NULL DEFAULT 1");
				// Add new column (reported) to evaluations table
				db.execSQL("ALTER TABLE " + EVALUATIONS_TABLE_NAME + " ADD reported TEXT DEFAULT NULL");
				// Add new column (oldDate) to evaluations table
				db.execSQL("ALTER TABLE " + EVALUATIONS_TABLE_NAME + " ADD oldDate REAL DEFAULT NULL");
			}
			catch (Exception ex) {
				// Ignore, it is already created
			}

			// Each later column gets its own block, so it is still added when earlier columns
			// already exist.
			try {
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD " + EventsManager.EventKey.ecuVersion.toString() + " TEXT DEFAULT ''");
			}
			catch (Exception ex) {
				// Ignore, it is already created
			}
			try {
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD " + EventsManager.EventKey.balloonPressure1Hz.toString() + " BLOB DEFAULT NULL");
			}
			catch (Exception ex) {
				// Ignore, it is already created
			}
			// Both columns share one block; if catheter type already exists, max balloon size is
			// not tried here.
			try {
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD " + EventsManager.EventKey.settingsCatheterType.toString() + " INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD " + EventsManager.EventKey.settingsForMaxBalloonSize.toString() + " INTEGER NOT NULL DEFAULT 0");
			}
			catch (Exception ex) {
				// Ignore, it is already created
			}
			// Ids ending in _question3_cramps become _question3_painabdominalcramps and ids ending
			// in _question3_painabdominalrectal become _question3_rectalpain, e.g.
			// x_question3_cramps becomes x_question3_painabdominalcramps. Renames are collected
			// first and applied after the cursor is closed.
			try {
				// Rename the answer ids of the renamed question3 options
				Map<String, String> answerMap = new HashMap<String, String>();
				// In LIKE an underscore matches any single character, so the contains checks and
				// the end-anchored regexes below make sure only the literal suffixes are
				// rewritten.
				Cursor cursor = db.rawQuery("SELECT compositeId FROM answers WHERE compositeID LIKE '%_question3_cramps' OR compositeID LIKE '%_question3_painabdominalrectal'", null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							do {
								String compositeId = cursor.getString(cursor.getColumnIndex(EventsManager.EventKey.compositeId.toString()));
								if (compositeId.contains("_question3_cramps")) {
									answerMap.put(compositeId, compositeId.replaceFirst("^(.*)_question3_cramps$", "$1_question3_painabdominalcramps"));
								}
								else if (compositeId.contains("_question3_painabdominalrectal")) {
									answerMap.put(compositeId, compositeId.replaceFirst("^(.*)_question3_painabdominalrectal$", "$1_question3_rectalpain"));
								}
							} while (cursor.moveToNext());
						}
					}
					finally {
						cursor.close();
					}
				}
				// Handle the result
				for (Map.Entry<String, String> entry : answerMap.entrySet()) {
					// Parameterized update; if the new id already exists, the primary key makes it
					// throw, and the catch leaves the renames not yet applied undone.
					String sql = "UPDATE " + ANSWERS_TABLE_NAME + " SET compositeId = ? WHERE compositeId = ?";
					db.execSQL(sql, new Object[] {entry.getValue(), entry.getKey()});
				}
			}
			catch (Exception ex) {
				// Ignore
			}
			// Shifts the stored diagnosis code down by 6, mapping any result below 0 to 2: a
			// stored 9 becomes 3 and a stored 3 becomes 2. The guard on settingsVersion limits
			// this to databases without that setting.
			try {
				Map<String, String> keyMap = new HashMap<String, String>();
				// Only translate diagnosis if no settings version is stored yet
				String sql = "SELECT value FROM settings WHERE [key] = '" + SettingsManager.SettingKey.diagnosis + "' "
						+ "AND NOT EXISTS (SELECT 1 FROM settings WHERE [key] = '" + SettingsManager.SettingKey.settingsVersion + "'); "
						+ "LIMIT 1";
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					// Stays -1 when no row matched, so no update or insert follows.
					int newDiagnosis = -1;
					try {
						if (cursor.moveToFirst()) {
							// A non-numeric value throws NumberFormatException; the finally still
							// closes the cursor and the outer catch ends the migration.
							int curDiagnosis = Integer.parseInt(cursor.getString(0));
							newDiagnosis = curDiagnosis - 6;
							if (newDiagnosis < 0)
								newDiagnosis = 2;
						}
					}
					finally {
						cursor.close();
					}
					// Handle the result; execSQL runs one statement only
					if (newDiagnosis >= 0) {
						sql = "UPDATE settings SET value = '" + newDiagnosis + "' WHERE key = '" + SettingsManager.SettingKey.diagnosis + "'";
						db.execSQL(sql);
						// Storing settingsVersion makes the NOT EXISTS guard exclude this row on
						// later runs, so the shift is applied only once.
						db.execSQL("INSERT INTO settings (key, value) VALUES (?, ?)", new Object[] {SettingsManager.SettingKey.settingsVersion.toString(), "1"});
					}
				}
			}
			catch (Exception ex) {
				// Ignore
			}
			try {
				// Adds the logData column that the current CREATE TABLE string already declares.
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD " + EventsManager.EventKey.logData.toString() + " BLOB DEFAULT NULL");
			}
			catch (Exception ex) {
				// Ignore, it is already created
			}
		}
	}

	/**
	 * Returns a random 256-bit AES key, or null when no provider offers AES; in that case the
	 * constructor stores its fixed fallback string instead.
	 */
	private SecretKey generateKey() {
		SecureRandom secureRandom = new SecureRandom();
		KeyGenerator keyGen;
		try {
			keyGen = KeyGenerator.getInstance("AES");
		}
		catch (NoSuchAlgorithmException e) {
			return null;
		}
		final int outputKeyLength = 256;
		keyGen.init(outputKeyLength, secureRandom);
		return keyGen.generateKey();
	}

	/**
	 * Each index statement comes right after the table it refers to; the table must exist before
	 * its indexes can be created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(getSettingTableCreateEntries());
		db.execSQL(getSettingTableCreateIndexes());
		db.execSQL(getEventTableCreateEntries());
		db.execSQL(getEventTableCreateIndexes());
		db.execSQL(getEvaluationsTableCreateEntries());
		db.execSQL(getEvaluationsTableCreateIndexes());
		db.execSQL(getQuestionsTableCreateEntries());
		db.execSQL(getAnswersTableCreateEntries());
		db.execSQL(getDevicesTableCreateEntries());
		db.execSQL(getTermsTableCreateEntries());
	}

	/**
	 * Drops the settings, events, evaluations, questions, answers and devices tables.
	 */
	public void onDelete(SQLiteDatabase db) {
		db.execSQL(SQL_DELETE + SETTINGS_TABLE_NAME);
		db.execSQL(SQL_DELETE + EVENTS_TABLE_NAME);
		db.execSQL(SQL_DELETE + EVALUATIONS_TABLE_NAME);
		db.execSQL(SQL_DELETE + QUESTIONS_TABLE_NAME);
		db.execSQL(SQL_DELETE + ANSWERS_TABLE_NAME);
		db.execSQL(SQL_DELETE + DEVICES_TABLE_NAME);
	}

	/**
	 * Any version change discards the rows in the dropped tables and rebuilds the schema; no data
	 * is carried over.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onDelete(db);
		onCreate(db);
	}

	/**
	 * Returns true when the file already exists; otherwise returns the result of copying the
	 * asset.
	 */
	public boolean createDbFromAssets(String dbName) {
		boolean result = true;
		boolean dbExists = dbExists(dbName);
		if (!dbExists) {
			result = copyDbFromAssets(dbName);
		}
		return result;
	}

	public boolean dbExists(String dbName) {
		boolean result = false;
		// Resolves the name against the app's database directory, the same place copyDbFromAssets
		// writes to.
		File dbFile = context.getDatabasePath(dbName);
		if (dbFile.exists()) {
			result = true;
		}
		return result;
	}

	/**
	 * Copies the asset of the same name to the database path, opens that copy without a key,
	 * attaches an encrypted target with databaseKey, exports schema and data into it with
	 * sqlcipher_export and swaps it in under the original name. The return value reflects only the
	 * byte copy; the encryption steps run even when the copy failed.
	 */
	private boolean copyDbFromAssets(String dbName) {
		boolean result = false;
		try {
			InputStream inputStream = context.getAssets().open(dbName);
			String dbPath = context.getDatabasePath(dbName).getAbsolutePath();
			OutputStream outputStream = new FileOutputStream(dbPath);
			byte[] buffer = new byte[1024];
			int i;
			// Stops when read returns -1 at end of stream; each chunk is at most 1024 bytes.
			while ((i = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, i);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
			result = true;
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}

		// Open as plain text and encrypt the database
		File originalFile = context.getDatabasePath(dbName);
		File encryptedFile = context.getDatabasePath("encrypted.db");
		// Removing any leftover target first means the ATTACH starts from an empty file.
		encryptedFile.delete();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(originalFile, "", null, null);
		// The version is saved here so it can be written back into the encrypted copy below.
		int existingVersion = database.getVersion();
		database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'",
				encryptedFile.getAbsolutePath(), databaseKey));
		// These cipher settings must match DbHook.postKey, or opening the exported file with the
		// hook fails.
		database.rawExecSQL("PRAGMA encrypted.kdf_iter = 50;");
		database.rawExecSQL("PRAGMA encrypted.cipher_page_size = 1024;");
		database.rawExecSQL("PRAGMA encrypted.cipher_hmac_algorithm = HMAC_SHA1;");
		database.rawExecSQL("PRAGMA encrypted.cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;");
		database.rawExecSQL("SELECT sqlcipher_export('encrypted')");
		database.rawExecSQL("DETACH DATABASE encrypted");
		database.close();
		originalFile.delete();
		// Replaces the plain file with the encrypted one under the original name.
		encryptedFile.renameTo(originalFile);

		// Use a database hook which sets password and creation options, then sets the existing version to prevent database migration.
		DbHook hook = new DbHook();
		database = SQLiteDatabase.openOrCreateDatabase(originalFile, databaseKey, null, hook);
		// Restoring user_version keeps the helper from treating the copy as a new database at
		// version 0 and running onCreate over existing tables.
		database.rawExecSQL(String.format("PRAGMA user_version = %d", existingVersion));
		database.close();

		return result;
	}

	/**
	 * Synchronized so that concurrent callers share one open sequence; each call passes the same
	 * passphrase.
	 */
	public synchronized SQLiteDatabase getDb() {
		return getWritableDatabase(databaseKey);
	}

	/**
	 * Applies cipher settings after the key is set; preKey does nothing.
	 */
	public static class DbHook implements SQLiteDatabaseHook {
		@Override
		public void preKey(SQLiteDatabase database) {
		}
		@Override
		public void postKey(SQLiteDatabase database) {

			database.rawExecSQL("PRAGMA kdf_iter = 50;");
			database.rawExecSQL("PRAGMA cipher_page_size = 1024;");
			database.rawExecSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1;");
			database.rawExecSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;");
			database.rawExecSQL("PRAGMA cipher_license = 'CIPHER_LICENSE_PLACEHOLDER';");
		}
	}
}
