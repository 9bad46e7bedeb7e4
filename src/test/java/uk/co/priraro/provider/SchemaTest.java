/*
 * Checks the SQL migration assets directly on an in-memory SQLite database, with no provider in
 * between. The first test builds the schema with Migrations.migrate from the migrations folder. It
 * then inserts one row each into issue, edition, section and article, and counts rows in the views
 * the provider reads. The second test replays migrations/update.sql line by line and reads a
 * per-year count view. The helpers values and count turn name/value pairs into string-valued rows
 * and run one-argument queries.
 */
package uk.co.priraro.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import novoda.lib.sqliteprovider.migration.Migrations;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SchemaTest {

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void migrationsBuildTheTablesAndViewsTheProviderReads() throws Exception {
        // create(null) gives an in-memory database, so each test begins with no tables and migrate
        // has to create all of them.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        Migrations.migrate(db, assets, "migrations");

        long issue = db.insert("issue", null, values("publication_date", 20240106, "publication_date_ut", 1704499200000L, "year", 2024));
        long edition = db.insert("edition", null, values("issue_id", issue, "region", Region.UK.ordinal(), "download_status", 6));
        // insertWithOnConflict with CONFLICT_NONE returns -1 instead of throwing when a constraint
        // fails; this row repeats the issue and region of the edition just stored.
        assertEquals(-1, db.insertWithOnConflict("edition", null, values("issue_id", issue, "region", Region.UK.ordinal()), SQLiteDatabase.CONFLICT_NONE));

        // The full variant replaces the basic row of the same section code.
        db.insert("section", null, values("edition_id", edition, "code", "leaders", "access", 0));
        // The articles below point at the id of this second insert, and the count that follows
        // shows only one section row is left for the edition.
        long section = db.insert("section", null, values("edition_id", edition, "code", "leaders", "title", "Leaders", "access", 2, "audio_status", 5));
        db.insert("article", null, values("section_id", section, "filename", "a.xml", "headline", "H", "audio", "a.mp3", "playlist_status", 1));

        assertEquals(1, count(db, "SELECT * FROM section WHERE edition_id=?", edition));
        assertEquals(1, count(db, "SELECT * FROM current_editions WHERE publication_date=? AND download_status=6", 20240106));
        // The view must expose the replacing row's title and its audio_status, renamed
        // section_audio_status.
        assertEquals(1, count(db, "SELECT * FROM section_articles WHERE edition_id=? AND title='Leaders' AND section_audio_status=5", edition));
        // The one article has an audio file and playlist_status 1, and it must show up under its
        // section's code.
        assertEquals(1, count(db, "SELECT * FROM playlist WHERE edition_id=? AND code='leaders'", edition));
        assertEquals(1, count(db, "SELECT * FROM section_thumbnail WHERE publication_date=?", 20240106));
    }

    @Test
    public void updateScriptRunsOneStatementPerLine() throws Exception {
        // No migrate call here: update.sql alone must create every table and view it is then asked
        // for.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(assets.open("migrations/update.sql")));
        String line;
        // execSQL runs a single statement, so the script has to keep exactly one complete
        // statement on each line.
        while ((line = in.readLine()) != null) {
            db.execSQL(line);
        }
        in.close();
        db.insert("issue", null, values("publication_date", 20130105, "year", 2013, "is_back_issue", 1));
        Cursor c = db.rawQuery("SELECT * FROM editions_per_year", null);
        assertTrue(c.moveToFirst());
        // The view's column keeps the unaliased name count(year); the single 2013 issue gives 1. A
        // missing column makes getColumnIndex return -1 and getInt fail.
        assertEquals(1, c.getInt(c.getColumnIndex("count(year)")));
        c.close();
    }

    /**
     * Reads the arguments as name, value, name, value. Every value is stored as its String.valueOf
     * text, e.g. values("year", 2024) puts "2024", and the column types decide how SQLite keeps
     * it. An odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    /**
     * Binds the single argument as text, returns the number of rows, and closes the cursor in
     * finally even if getCount throws.
     */
    private static int count(SQLiteDatabase db, String sql, Object arg) {
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(arg) });
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
