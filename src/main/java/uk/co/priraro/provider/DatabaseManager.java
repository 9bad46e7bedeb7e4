/*
 * Opens and versions the app's SQLite database. A fresh install builds the schema from asset
 * migration scripts. An upgrade runs update.sql and wipes an external-storage folder if the
 * archive table is missing, and otherwise, from versions 1–4, rebuilds the article table. Every
 * open hands a sanity-migration step to SharedPrefLatch. A shared preference flag, set during the
 * update.sql path, tells the later rebuild step to skip itself.
 */
package uk.co.priraro.provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.mutualmobile.androidshared.utils.MMLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import novoda.lib.sqliteprovider.migration.Migrations;

import uk.co.priraro.migration.CoverManagerSanity;
import uk.co.priraro.migration.DatabaseMigrationSanity;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.SharedPrefLatch;

public class DatabaseManager extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the version stored on the
	 * device.
	 */
	private static final int DATABASE_VERSION = 5;

	private Context context;

	public DatabaseManager(Context context) {
		super(context, "uk.co.priraro.db", null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);

		// The two sanity migrations are handed to SharedPrefLatch under the key "v1_3_migration",
		// which decides whether they run. DatabaseMigrationSanity runs before CoverManagerSanity.
		SharedPrefLatch.Latch(context, "v1_3_migration", new Runnable() {
			@Override
			public void run() {
				new DatabaseMigrationSanity(db).migrate();
				new CoverManagerSanity(db).migrate();
			}
		});
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// A fresh install builds its schema from the scripts in the assets folder
			// "migrations"; an IOException is logged and rethrown so creation does not complete.
			Migrations.migrate(db, context.getAssets(), "migrations");
		} catch (IOException e) {
			Log.e("Error on migration / update");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With no archive table, the whole update.sql script is applied. The flag is stored first,
		// so the switch below skips the article rebuild.
		if (!isTableExists(db, "archive")) {
			PreferenceUtil.setPhoneDBUpgradeProcess(context, true);
			readAndExecuteFromFile(db, "migrations/" + "update" + ".sql");
			MMLogger.logInfo("TheEconomist", "After all queries");
			// Removes the external-storage folder "com.priraro" recursively, and every file in it.
			deleteFileSystem(new File(Environment.getExternalStorageDirectory() + "/com.priraro"));
		}
		// Versions 1–4 fall through to the same rebuild; an oldVersion of 5 or more matches no
		// case.
		switch (oldVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
			if (!PreferenceUtil.isPhoneDBUpgradeProcess(context)) {
				// The article table is rebuilt by creating article_temp, copying with SELECT *,
				// dropping the old table and renaming. The copy only works if the old table has
				// the same column count and order as the new definition.
				SQLiteInstrumentation.execSQL(db, "CREATE TABLE \"article_temp\"(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "section_id INTEGER NOT NULL, " + "filename TEXT NOT NULL, "
						+ "fly TEXT, " + "headline TEXT NOT NULL, " + "rubric TEXT, " + "audio TEXT, " + "sharing_url TEXT, " + "sharing_thumbnail TEXT, " + "\"advert_type\" INTEGER DEFAULT -1, "
						+ "\"advert_identifier\" TEXT, " + "audio_status INTEGER DEFAULT -1, " + "playlist_status INTEGER DEFAULT -1, " + "\"tracking\" TEXT, "
						+ "FOREIGN KEY(section_id) REFERENCES section(_id) ON DELETE CASCADE" + ");");
				SQLiteInstrumentation.execSQL(db, "INSERT INTO article_temp SELECT * FROM article");
				SQLiteInstrumentation.execSQL(db, "DROP TABLE article");
				SQLiteInstrumentation.execSQL(db, "ALTER TABLE article_temp RENAME TO article");
			}
		}
	}

	private boolean isTableExists(SQLiteDatabase db, String tableName) {
		boolean isTableExists = false;
		if (tableName == null || db == null || !db.isOpen()) {
			return false;
		}
		Cursor cursor;
		String[] params = new String[] { "table", tableName };
		// Bound parameters look for a row in sqlite_master with type "table" and the given name.
		cursor = SQLiteInstrumentation.rawQuery(db, "SELECT 1 FROM sqlite_master WHERE type = ? AND name = ?", params);
		// An empty cursor means no such table, so the method returns false.
		if (cursor.moveToFirst()) {
			isTableExists = cursor.getInt(0) > 0;
		}
		cursor.close();
		return isTableExists;
	}

	private void deleteFileSystem(File file) {
		// listFiles returns null for a non-directory or on an I/O error, and the loop is then
		// skipped.
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				// Children go first because File.delete fails on a directory that is not empty.
				deleteFileSystem(child);
			}
		}
		// The result of delete is ignored, so a failed delete goes unnoticed.
		file.delete();
	}

	private void readAndExecuteFromFile(SQLiteDatabase db, String pathToFile) {
		AssetManager manager = context.getAssets();
		InputStream stream = null;
		InputStreamReader inputReader = null;
		BufferedReader buffReader = null;
		try {
			stream = manager.open(pathToFile);
			inputReader = new InputStreamReader(stream);
			buffReader = new BufferedReader(inputReader);
			String strLine;
			// Each line runs as one statement, so update.sql needs one complete statement per
			// line. The first failure stops the rest, is logged, and is rethrown.
			while ((strLine = buffReader.readLine()) != null) {
				MMLogger.logInfo("TheEconomist", strLine);
				SQLiteInstrumentation.execSQL(db, strLine);
			}
		} catch (SQLException e) {
			MMLogger.logError(getClass().toString(), "Error executing upgrade", e);
			throw e;
		} catch (FileNotFoundException e) {
			MMLogger.logError(getClass().toString(), "Error executing upgrade", e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			MMLogger.logError(getClass().toString(), "Error executing upgrade", e);
			throw new RuntimeException(e);
		} catch (Exception e) {
			MMLogger.logError(getClass().toString(), "Error executing upgrade", e);
			throw new RuntimeException(e);
		} finally {
			// Readers are closed from the outermost inwards, and a failure to close is only
			// printed.
			try {
				if (buffReader != null) {
					buffReader.close();
				}
				if (inputReader != null) {
					inputReader.close();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
