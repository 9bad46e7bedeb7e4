/*
 * Serves content-provider reads and writes for issues, editions, sections, articles, adverts,
 * audio, playlists, archive and ad rows from one lazily opened SQLite database, mapping each Uri
 * through a shared static EconomistUriMatcher to a table or view plus a where clause. query
 * dispatches per matched Uri; insert and update write and then notify observers, including
 * edition-scoped Uris for sections; delete changes nothing. getSecureDownload reads a download URL
 * from a row and builds an HttpService GET Intent that writes a zip, and getUnzipIntent builds the
 * matching UnzippingService Intent with a password derived from the publication date.
 * Region-scoped reads fall back to the region saved in preferences when the caller's selection
 * does not mention region. applyBatch runs a batch inside one transaction, yielding between
 * operations when they allow it.
 */
package uk.co.priraro.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.priraro.httpservice.HttpService;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.novoda.lib.httpservice.utils.ParcelableBasicNameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import novoda.lib.sqliteprovider.util.UriUtils;

import uk.co.priraro.Economist;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.service.UnzippingService;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.md5.MD5Util;
import uk.co.priraro.xml.model.Region;

/**
 * File locations used by getUnzipIntent, getZipPath and getManifestPath come from the inherited
 * getFile and getLibraryPath.
 */
public class EconomistProvider extends FileManager {
    /**
     * Passed to yieldIfContendedSafely as the milliseconds to sleep after yielding the batch
     * transaction to another thread, here 4000 ms.
     */
    private static final int SLEEP_AFTER_YIELD_DELAY = 4000;
    /**
     * Both fields are set together on the first getDataBase call and then reused for the life of
     * the provider.
     */
    private DatabaseManager databaseManager;
    private SQLiteDatabase database;

    /**
     * Every read and write goes through here; synchronized so two binder threads arriving together
     * cannot each build a helper and open a second connection. The database is opened on first
     * use, not in onCreate.
     */
    public synchronized SQLiteDatabase getDataBase() {
        if (database == null) {
            databaseManager = new DatabaseManager(getContext());
            database = databaseManager.getWritableDatabase();
        }
        return database;
    }

    @Override
    public boolean onCreate() {
        // No database work happens here; the connection is opened later by getDataBase.
        return super.onCreate();
    }

    /**
     * Static so the static helpers getZipPath and getManifestPath can match Uris without a
     * provider instance.
     */
    private static EconomistUriMatcher matcher = new EconomistUriMatcher();

    /**
     * Maps the matched Uri to an item or dir MIME type; several matches share a type, such as
     * EDITION and EDITION_MANIFEST, or ADVERT and ADVERT_ZIP. An unmatched Uri throws a
     * RuntimeException instead of returning null.
     */
    public String getType(Uri uri) {
        String ret = null;
        int idx = matcher.match(uri);
        switch (idx) {
            case EconomistUriMatcher.EDITION: {
                ret = "vnd.android.cursor.item/vnd.economist.edition";
                break;
            }
            case EconomistUriMatcher.EDITIONS: {
                ret = "vnd.android.cursor.dir/vnd.economist.edition";
                break;
            }
            case EconomistUriMatcher.EDITION_COVER:
            case EconomistUriMatcher.YEARLY_BACK_ISSUE: {
                // an edition's cover, or the cover of a year's latest back issue
                ret = "vnd.android.cursor.item/vnd.economist.image";
                break;
            }
            case EconomistUriMatcher.EDITION_MANIFEST: {
                ret = "vnd.android.cursor.item/vnd.economist.edition";
                break;
            }
            case EconomistUriMatcher.SECTION: {
                ret = "vnd.android.cursor.item/vnd.economist.section";
                break;
            }
            case EconomistUriMatcher.SECTION_ZIP: {
                ret = "vnd.android.cursor.item/vnd.economist.section";
                break;
            }
            case EconomistUriMatcher.SECTIONS: {
                ret = "vnd.android.cursor.dir/vnd.economist.section";
                break;
            }
            case EconomistUriMatcher.ARTICLE: {
                ret = "vnd.android.cursor.item/vnd.economist.article";
                break;
            }
            case EconomistUriMatcher.ARTICLES: {
                ret = "vnd.android.cursor.dir/vnd.economist.article";
                break;
            }
            case EconomistUriMatcher.IMAGE: {
                ret = "vnd.android.cursor.item/vnd.economist.image";
                break;
            }
            case EconomistUriMatcher.ADVERT_ZIP: {
                ret = "vnd.android.cursor.item/vnd.economist.edition.advert";
                break;
            }
            case EconomistUriMatcher.ADVERT: {
                ret = "vnd.android.cursor.item/vnd.economist.edition.advert";
                break;
            }
            case EconomistUriMatcher.ISSUE: {
                ret = "vnd.android.cursor.item/vnd.economist.issue";
                break;
            }
            case EconomistUriMatcher.ISSUES: {
                ret = "vnd.android.cursor.dir/vnd.economist.issue";
                break;
            }
            case EconomistUriMatcher.AUDIO: {
                ret = "vnd.android.cursor.item/vnd.economist.section.audio";
                break;
            }
            default: {
                Log.e("[Eco]: Problem with uri : " + uri);
                throw new RuntimeException("[Eco]: Problem with uri : " + uri);
            }
        }
        return ret;
    }


    /**
     * Reports zero rows for every Uri without touching the database or notifying observers.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The table name is the Uri's collection segment from UriUtils.getItemDirID, computed before
     * matching even though the ISSUES branch does not use it. ISSUES goes to an update-or-insert
     * keyed on publication date; every other Uri is a plain insert into that table.
     */
    public Uri insert(Uri uri, ContentValues values) {
        String table = UriUtils.getItemDirID(uri);
        int idx = matcher.match(uri);
        Uri retUri;
        switch (idx) {
            case EconomistUriMatcher.ISSUES: {
                retUri = insertIssue(values);
                break;
            }
            default: {
                SQLiteDatabase db = getDataBase();
                long lret = SQLiteInstrumentation.insert(db, table, "", values);
                // The new row id from the insert is appended to the incoming Uri, so observers
                // registered on the collection Uri with descendants enabled also see the change.
                retUri = ContentUris.withAppendedId(uri, lret);
                ContentResolver cr = getContext().getContentResolver();
                cr.notifyChange(retUri, null);
                switch (idx) {
                    case EconomistUriMatcher.SECTIONS: {
                        // Sections are also observed through their edition
                        Uri uriEdition = Economist.Edition.URI.buildUpon().appendPath("" + values.getAsLong("edition_id")).appendPath(Economist.Section.NAME).appendPath("" + ContentUris.parseId(retUri)).build();
                        cr.notifyChange(uriEdition, null);
                        break;
                    }
                }
            }
        }
        return retUri;
    }

    /**
     * Looks up an issue by publication_date; the first match is overwritten with the given values,
     * otherwise a new row is inserted. Both paths return a Uri built on Issue.URI, not the
     * incoming Uri, and neither notifies observers.
     */
    private Uri insertIssue(ContentValues values) {
        // getAsInteger returns null when publication_date is missing, and unboxing it into an int
        // then throws NullPointerException.
        int date = values.getAsInteger("publication_date");


        SQLiteDatabase dataBase = getDataBase();
        String whereClause = "publication_date=?";
        String[] selectionArgs = {String.valueOf(date)};
        Cursor query = SQLiteInstrumentation.query(dataBase, Economist.Issue.NAME, new String[]{"_id"}, whereClause, selectionArgs, null, null, null);

        Uri retUri = null;
        // Only the first matching id is used, so if several rows share the date only one of them
        // is updated. The cursor is closed before the write.
        if (query.moveToFirst()) {
            int id = query.getInt(0);
            query.close();
            // a feed naming the issue again refreshes it (e.g. back to a current issue)
            SQLiteInstrumentation.update(dataBase, Economist.Issue.NAME, values, "_id=?", new String[]{String.valueOf(id)});
            return ContentUris.withAppendedId(Economist.Issue.URI, id);
        } else {
            query.close();
            SQLiteDatabase db = getDataBase();
            long lret = SQLiteInstrumentation.insert(db, Economist.Issue.NAME, "", values);

            retUri = ContentUris.withAppendedId(Economist.Issue.URI, lret);

        }
        return retUri;
    }

    /**
     * The caller's selection is treated one of three ways per case: replaced by an id or region
     * filter, ANDed with a Uri-derived clause through SQLiteQueryBuilder.appendWhere (which wraps
     * both in parentheses), or passed through unchanged. An unmatched Uri throws.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        Region region;


        // The check avoids building the log string when verbose database logging is off.
        if (Log.Database.verboseLoggingEnabled())
            Log.Database.v("[EconomistProvider]: URI: " + uri + " " + selection + " " + Arrays.toString(selectionArgs));

        int idx = matcher.match(uri);
        switch (idx) {
            // The trailing id picks one edition; any selection from the caller is discarded.
            case EconomistUriMatcher.EDITION_BASE: {
                SQLiteDatabase dataBase = getDataBase();
                String tableName = Economist.Edition.NAME;
                selection = "_id=?";
                selectionArgs = new String[]{Long.toString(ContentUris.parseId(uri))};
                cursor = SQLiteInstrumentation.query(dataBase, tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case EconomistUriMatcher.BACK_ISSUES: {
                // The stored region is used only when the selection is empty or has no "region"
                // text; in that case the caller's selection and arguments are dropped, not
                // combined. Example: a saved region with ordinal 2 gives "region=?" bound to "2".
                if (TextUtils.isEmpty(selection) || !selection.contains("region")) {
                    region = getRegion(getContext());
                    selection = "region=?";
                    selectionArgs = new String[]{Integer.toString(region.ordinal())};
                }
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("back_issue_editions");
                // The last path segment must be a number or parseLong throws
                // NumberFormatException. Example: a Uri ending in 1998 adds (year=1998) ANDed with
                // the region selection.
                qb.appendWhere("year=" + Long.parseLong(uri.getLastPathSegment()));
                SQLiteDatabase dataBase = getDataBase();

                cursor = qb.query(dataBase, projection, selection, selectionArgs, null, null, sortOrder);

                break;
            }

            case EconomistUriMatcher.EDITIONS: {
                SQLiteDatabase dataBase = getDataBase();
                String tableName = Economist.Edition.NAME;
                cursor = SQLiteInstrumentation.query(dataBase, tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            case EconomistUriMatcher.ARTICLE: {
                long issueId = ContentUris.parseId(uri);
                selection = "_id=?";
                selectionArgs = new String[]{Long.toString(issueId)};
                SQLiteDatabase dataBase = getDataBase();
                String tableName = Economist.Article.NAME;
                cursor = SQLiteInstrumentation.query(dataBase, tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            case EconomistUriMatcher.AUDIO: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("section_articles");
                // Ordering is left to the view; the caller's sortOrder is not passed on.
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, null);
                break;
            }

            // The region filter is moved into a subquery that picks at most numberOfCovers ids,
            // and the outer query returns those rows sorted by publication_date ascending with the
            // same limit. The caller's sortOrder is ignored, and any caller selection that already
            // names region is embedded as written.
            case EconomistUriMatcher.CURRENT_EDITIONS: {
                if (TextUtils.isEmpty(selection) || !selection.contains("region")) {
                    region = getRegion(getContext());
                    selection = "region=?";
                    selectionArgs = new String[]{Integer.toString(region.ordinal())};
                }

                int numberOfCovers = PreferenceUtil.getLibraryNumberOfCovers(getContext());
                // Example: numberOfCovers 6 and region ordinal 1 give " _id in (select _id from
                // current_editions where region=?  limit 6) " with the argument "1" bound inside
                // the subquery.
                selection = " _id in (select _id from current_editions where " + selection + "  limit " + numberOfCovers + ") ";
                String limit = String.valueOf(numberOfCovers);
                SQLiteDatabase dataBase = getDataBase();
                String tableName = "current_editions";
                String orderBy = "publication_date ASC";
                cursor = SQLiteInstrumentation.query(dataBase, tableName, projection, selection, selectionArgs, null, null, orderBy, limit);
                break;
            }
            // Same region fallback as BACK_ISSUES, but with no year constraint, so back issues of
            // every year are returned.
            case EconomistUriMatcher.BACK_ISSUES_YEARS_INCOMING_COLLECTION: {
                if (TextUtils.isEmpty(selection) || !selection.contains("region")) {
                    region = getRegion(getContext());
                    selection = "region=?";
                    selectionArgs = new String[]{Integer.toString(region.ordinal())};
                }
                SQLiteDatabase dataBase = getDataBase();
                String tableName = "back_issue_editions";
                cursor = SQLiteInstrumentation.query(dataBase, tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }


            // Path segment 1 is the publication date and the last segment is a Region constant
            // name; a non-numeric date throws NumberFormatException and an unknown region name
            // throws IllegalArgumentException. The resulting clause is ANDed with the caller's
            // selection.
            case EconomistUriMatcher.EDITION: {
                int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                region = Region.valueOf(uri.getLastPathSegment());

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(Economist.Edition.NAME);
                String where = "issue_id=(select _id from issue where publication_date=" + publicationDate
                        + ") AND region=" + region.ordinal();
                qb.appendWhere(where);
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, null);
                break;
            }

            // Same lookup as EDITION, except the region name is read from segment 2 because this
            // Uri has segments after the region. It returns edition rows, whose advert column
            // getSecureDownload reads.
            case EconomistUriMatcher.ADVERTS: {
                int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                Region region1 = Region.valueOf(uri.getPathSegments().get(2));

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(Economist.Edition.NAME);
                String where = "issue_id=(select _id from issue where publication_date=" + publicationDate
                        + ") AND region=" + region1.ordinal();
                qb.appendWhere(where);
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, null);
                break;
            }
            // Selects one issue by the trailing id, replacing any caller selection.
            case EconomistUriMatcher.ISSUE: {
                SQLiteDatabase dataBase = getDataBase();
                String tableName = Economist.Issue.NAME;
                selection = "_id=?";
                selectionArgs = new String[]{Long.toString(ContentUris.parseId(uri))};
                cursor = SQLiteInstrumentation.query(dataBase, tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // A DISTINCT query capped at the preferred number of library covers; the caller's
            // selection and sortOrder are kept.
            case EconomistUriMatcher.ISSUES: {
                int numberOfCovers = PreferenceUtil.getLibraryNumberOfCovers(getContext());
                SQLiteDatabase dataBase = getDataBase();
                String tableName = Economist.Issue.NAME;
                String limit = "" + numberOfCovers;
                cursor = SQLiteInstrumentation.query(dataBase, true, tableName, projection, selection, selectionArgs, null, null, sortOrder, limit);
                break;
            }
            case EconomistUriMatcher.SAVED_ISSUE_COLLECTION: {
                // Applies the same region fallback as the query cases above, through
                // getCursorWithRegionFilter.
                cursor = getCursorWithRegionFilter("saved_editions", projection, selection, selectionArgs, sortOrder);
                break;
            }


            // An optional group_by query parameter becomes the GROUP BY clause. When
            // IssueUtils.ensureCorrectDate accepts the Uri, segment 1 is a publication date
            // matched in issue_edition; otherwise segment 1, if present, is taken directly as an
            // edition id, and a Uri with one segment returns sections of every edition.
            case EconomistUriMatcher.SECTIONS: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(Economist.Section.NAME);

                String groupBy = uri.getQueryParameter("group_by");

                if (IssueUtils.ensureCorrectDate(uri)) {
                    region = null;
                    // region stays null when the caller's selection already names region; the
                    // subquery then filters by date only and the caller's selection is applied to
                    // the section rows.
                    if (TextUtils.isEmpty(selection) || !selection.contains("region")) {
                        region = getRegion(getContext());

                    }
                    // Example: segment 1 = D and region ordinal 3 give edition_id=(select _id from
                    // issue_edition where publication_date=D AND region=3).
                    String where = "edition_id=(select _id from issue_edition where publication_date"

                            + "=" + Long.parseLong(uri.getPathSegments().get(1)) + (region != null ? " AND region=" + Integer.toString(region.ordinal()) : "") + ")";
                    qb.appendWhere(where);
                } else if (uri.getPathSegments().size() > 1) {
                    qb.appendWhere("edition_id=" + Long.parseLong(uri.getPathSegments().get(1)));
                }

                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, groupBy, null, sortOrder);

                break;
            }

            // The last segment is the section id; parseLong throws on anything that is not a
            // number.
            case EconomistUriMatcher.SECTION: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(Economist.Section.NAME);
                qb.appendWhere("_id=" + Long.parseLong(uri.getLastPathSegment()));
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // Segment 1, when present, is the edition id; a one-segment Uri lists articles of
            // every edition.
            case EconomistUriMatcher.ARTICLES: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("section_articles");
                if (uri.getPathSegments().size() > 1) {
                    qb.appendWhere("edition_id=" + Long.parseLong(uri.getPathSegments().get(1)));
                }
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // The last segment is the edition id.
            case EconomistUriMatcher.SECTION_EDITION: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("section_articles");
                qb.appendWhere("edition_id=" + Long.parseLong(uri.getLastPathSegment()));
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // Both matches read the whole view, filtered only by the caller's selection.
            case EconomistUriMatcher.SECTION_EDITIONS:
            case EconomistUriMatcher.SECTION_ARTICLES: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("section_articles");
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case EconomistUriMatcher.ADVERT: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                int index = uri.toString().indexOf("/advert");
                String editionPath = uri.toString().substring(0, index);
                Uri s = Uri.parse(editionPath);
                String editionId = s.getLastPathSegment();
                qb.setTables(Economist.Advert.NAME);
                qb.appendWhere("advert_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " and edition_id=" + Long.parseLong(editionId));
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // Reads the issue_edition view with only the caller's selection.
            case EconomistUriMatcher.ISSUE_EDITION: {
                SQLiteDatabase dataBase = getDataBase();
                String tableName = "issue_edition";
                cursor = SQLiteInstrumentation.query(dataBase, tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // The caller's sortOrder is not applied here.
            case EconomistUriMatcher.SECTION_THUMBNAILS: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("section_thumbnail");

                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, null);
                break;
            }
            // IN is used because one publication date can match several issue_edition rows, one
            // per region, so playlists of every region for that date are returned.
            case EconomistUriMatcher.PLAYLISTS: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(Economist.Playlist.NAME);
                String where = "edition_id IN (SELECT _id FROM issue_edition WHERE publication_date" +
                        "=" + Long.parseLong(uri.getPathSegments().get(1)) + ")";
                qb.appendWhere(where);
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, null);
                break;
            }
            // Same date filter as PLAYLISTS, narrowed to the playlist id in the last segment.
            case EconomistUriMatcher.PLAYLIST: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(Economist.Playlist.NAME);
                String where = "edition_id IN (SELECT _id FROM issue_edition WHERE publication_date" +
                        "=" + Long.parseLong(uri.getPathSegments().get(1)) + ")";
                String where2 = " AND _id=" + Long.parseLong(uri.getLastPathSegment());
                qb.appendWhere(where + where2);
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, null);
                break;
            }
            case EconomistUriMatcher.ISSUE_EDITION_SECTION: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                // Both tables have an _id column, so a caller's selection or projection that uses
                // _id must name the table.
                qb.setTables("section inner join issue_edition on section.edition_id=issue_edition._id");

                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, null);
                break;
            }
            // Unfiltered archive view apart from the caller's selection.
            case EconomistUriMatcher.ARCHIVE: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("archive");
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case EconomistUriMatcher.ARCHIVE_ID: {
                // Selects one archive row by the trailing id, replacing any caller selection.
                long id = ContentUris.parseId(uri);
                selection = "_id=?";
                selectionArgs = new String[]{Long.toString(id)};
                SQLiteDatabase db = getDataBase();
                cursor = SQLiteInstrumentation.query(db, "archive", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            // The ad_bundle, advert and creative tables are read with only the caller's selection
            // and sort.
            case EconomistUriMatcher.AD_BUNDLE: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("ad_bundle");
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case EconomistUriMatcher.ADVERT_NEW: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("advert");
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case EconomistUriMatcher.CREATIVE: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("creative");
                cursor = qb.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // Reads the editions_per_year view with the caller's selection and sort unchanged.
            case EconomistUriMatcher.YEARLY_BACK_ISSUES: {

                SQLiteDatabase dataBase = getDataBase();
                String tableName = "editions_per_year";
                cursor = SQLiteInstrumentation.query(dataBase, tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            default: {
                Log.e("Problem with query, not Implemented for : " + uri);
                throw new RuntimeException("Problem with query, not Implemented for : " + uri);
            }

        }
        return cursor;
    }


    /**
     * Only the EDITION, EDITION_COVER, SECTION, ARTICLES and AUDIO cases notify observers; ISSUE
     * and the default case write without notifying. The default case treats the Uri's last segment
     * as the table name.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int ret;
        int what = matcher.match(uri);
        switch (what) {

            // The where clause is built from the Uri alone with no bound arguments, so the
            // caller's selection and selectionArgs are ignored.
            case EconomistUriMatcher.EDITION: {
                int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                Region region = Region.valueOf(uri.getLastPathSegment());

                String whereClause = "issue_id=(select _id from issue where publication_date=" + publicationDate
                        + ") AND region=" + region.ordinal();

                SQLiteDatabase db = getDataBase();
                String tableName = Economist.Edition.NAME;
                ret = SQLiteInstrumentation.update(db, tableName, values, whereClause, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            }

            // Date and region are pulled out of the cover Uri by IssueUtils; the whole edition row
            // is updated and only the cover Uri is notified.
            case EconomistUriMatcher.EDITION_COVER: {
                int publicationDate = Integer.parseInt(IssueUtils.extractDate(uri));
                Region region = Region.valueOf(IssueUtils.extractRegion(uri));
                String whereClause = "issue_id=(select _id from issue where publication_date=" + publicationDate
                        + ") AND region=" + region.ordinal();


                SQLiteDatabase db = getDataBase();
                String tableName = Economist.Edition.NAME;
                ret = SQLiteInstrumentation.update(db, tableName, values, whereClause, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            // Updates by the id in the last segment, bound as an argument. The edition id is
            // looked up after the write by running the SECTION query on the same Uri, so a changed
            // edition_id is already reflected. With it, the edition-scoped section Uri, the
            // SectionEdition listing for that edition and the original Uri are notified; without a
            // row only the Section.URI notice and a warning remain.
            case EconomistUriMatcher.SECTION: {
                SQLiteDatabase db = getDataBase();
                String tableName = Economist.Section.NAME;
                String idSelection = "_id=?";
                String[] idSelectionArgs = new String[]{uri.getLastPathSegment()};
                ret = SQLiteInstrumentation.update(db, tableName, values, idSelection, idSelectionArgs);
                getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(Economist.Section.URI, ContentUris.parseId(uri)), null);
                Long editionId = getEditionId(uri);
                if (editionId != null) {
                    Uri sectionUri = Economist.Edition.URI.buildUpon().appendPath("" + editionId).appendPath(Economist.Section.NAME).appendPath(uri.getLastPathSegment()).build();
                    Uri sectionArticle = ContentUris.withAppendedId(Economist.SectionEdition.URI, editionId);
                    getContext().getContentResolver().notifyChange(sectionArticle, null);
                    getContext().getContentResolver().notifyChange(sectionUri, null);
                    getContext().getContentResolver().notifyChange(uri, null);
                } else {
                    Log.w("Problem with uri for : " + uri);
                }

                break;
            }
            case EconomistUriMatcher.ARTICLES: {
                SQLiteDatabase db = getDataBase();
                // The last path segment is used as the table name and the caller's selection is
                // applied unchanged.
                ret = SQLiteInstrumentation.update(db, uri.getLastPathSegment(), values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            // The id is bound first and the caller's arguments after it. Example: selection
            // "state=?" with args {"x"} gives "_id=? and state=?" bound to {id, "x"}. A selection
            // with null args binds only the id.
            case EconomistUriMatcher.ISSUE: {
                String id = uri.getLastPathSegment();
                String where = "_id=?";
                if (!TextUtils.isEmpty(selection))
                    where += " and " + selection;

                SQLiteDatabase db = getDataBase();
                String tableName = Economist.Issue.NAME;
                String[] idSelectionArgs = new String[]{id};
                if (!TextUtils.isEmpty(selection) && selectionArgs != null) {
                    idSelectionArgs = new String[selectionArgs.length + 1];
                    idSelectionArgs[0] = id;
                    System.arraycopy(selectionArgs, 0, idSelectionArgs, 1, selectionArgs.length);
                }
                ret = SQLiteInstrumentation.update(db, tableName, values, where, idSelectionArgs);
                break;
            }
            case EconomistUriMatcher.AUDIO: {
                // Matches section rows whose code equals the last segment, within every edition
                // published on the date in segment 1; the Article URI is also notified because the
                // section_articles view reads from section.
                String subQuery = "(SELECT _id FROM issue_edition WHERE publication_date"
                        + "=" + Long.parseLong(uri.getPathSegments().get(1)) + ")";
                String subQueryUrl = "(code=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")";
                String subQueryAll = "edition_id IN " + subQuery + " AND " + subQueryUrl;
                SQLiteDatabase db = getDataBase();
                String tableName = Economist.Section.NAME;
                ret = SQLiteInstrumentation.update(db, tableName, values, subQueryAll, null);
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver().notifyChange(Economist.Article.URI, null);
                break;
            }
            default: {
                SQLiteDatabase db = getDataBase();
                ret = SQLiteInstrumentation.update(db, uri.getLastPathSegment(), values, selection, selectionArgs);
                break;
            }
        }
        return ret;
    }

    /**
     * Reads one download URL column from the row behind the Uri and wraps it with
     * getIntentDownload. EDITION reads manifest and writes to uri/MANIFEST.zip; SECTION reads
     * content; ADVERTS reads advert; AUDIO reads audio. The last three write to the Uri text plus
     * ".zip", for example .../7 becoming .../7.zip. An empty advert or audio URL returns null; any
     * other missing row ends at the final IllegalStateException. Each cursor is closed in a
     * finally block, including on return.
     */
    public Intent getSecureDownload(Uri uri) {
        int what = matcher.match(uri);
        Uri zipLocation;
        Cursor cursor = null;
        switch (what) {
            case EconomistUriMatcher.EDITION: {
                try {
                    cursor = query(uri, new String[]{"manifest"});
                    if (cursor.moveToFirst()) {
                        String manifest = cursor.getString(0);
                        zipLocation = uri.buildUpon().appendPath("MANIFEST.zip").build();
                        return getIntentDownload(manifest, zipLocation);
                    }
                    // Thrown inside the try, so the finally block still closes the cursor.
                    throw new IllegalStateException("no edition for: " + uri);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }

            case EconomistUriMatcher.SECTION: {
                try {
                    cursor = query(uri, new String[]{"content"});
                    if (cursor.moveToFirst()) {
                        String sectionDownload = cursor.getString(0);
                        zipLocation = Uri.parse(uri.toString() + ".zip");
                        return getIntentDownload(sectionDownload, zipLocation);
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
                break;
            }
            case EconomistUriMatcher.ADVERTS: {
                try {
                    cursor = query(uri, new String[]{"advert"});
                    if (cursor.moveToFirst()) {
                        String advertDownload = cursor.getString(0);
                        if (TextUtils.isEmpty(advertDownload)) {
                            return null;
                        }
                        zipLocation = Uri.parse(uri.toString() + ".zip");
                        return getIntentDownload(advertDownload, zipLocation);
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
                break;
            }

            case EconomistUriMatcher.AUDIO:
                try {
                    int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                    Uri audioUri = Economist.Section.forEdition(publicationDate);
                    // The audio row is found among the sections of the issue for that date whose
                    // code equals the Uri's last segment.
                    cursor = query(audioUri, new String[]{"audio"}, "code=?", new String[]{uri.getLastPathSegment()}, null);
                    if (cursor.moveToFirst()) {
                        String audioDownloadUrl = cursor.getString(0);
                        if (TextUtils.isEmpty(audioDownloadUrl)) {
                            return null;
                        }
                        zipLocation = Uri.parse(uri.toString() + ".zip");
                        return getIntentDownload(audioDownloadUrl, zipLocation);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            default:
                break;
        }
        throw new IllegalStateException("problem getting intent for " + uri);

    }


    /**
     * Builds a "uk.co.priraro.actions.UNZIP" Intent for UnzippingService with the zip path, the
     * extraction directory and a password. The password is the MD5 of a fixed string plus the
     * publication date, so every zip of one issue gets the same password. An unmatched Uri or an
     * unresolvable file throws IllegalStateException.
     */
    public Intent getUnzipIntent(Uri uri) {
        Intent intent;
        switch (matcher.match(uri)) {
            case EconomistUriMatcher.EDITION: {
                int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                Uri pathSegments = uri.buildUpon().appendPath("MANIFEST.zip").build();
                File zipLocation = null;
                File unzipLocaiton = null;
                try {
                    // The zip is the file behind uri/MANIFEST.zip, the same Uri getSecureDownload
                    // uses as the download target for an edition, and it is extracted into the
                    // file for the edition Uri.
                    zipLocation = getFile(pathSegments);
                    unzipLocaiton = getFile(uri);
                } catch (FileNotFoundException e) {
                    Log.e("Can not get Edition path... ", e);
                    throw new IllegalStateException("problem getting unzip intent for " + uri, e);
                }
                intent = new Intent("uk.co.priraro.actions.UNZIP", uri).setClass(getContext(), UnzippingService.class);
                intent.putExtra("zipLocationExtra", zipLocation.getAbsolutePath());
                intent.putExtra("unzipLocationExtra", unzipLocaiton.getAbsolutePath());
                String password = MD5Util.MD5("ZIP_PASSWORD_SALT_PLACEHOLDER" + publicationDate);
                intent.putExtra("zipPasswordExtra", password);
                break;
            }
            case EconomistUriMatcher.ADVERT_ZIP: {
                int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                // Paths are built directly from the library root:
                // <library>/<date>/edition/<segment 2>/advert.zip is extracted into the sibling
                // advert/ directory. The file Uri is only used to take its path back out.
                Uri zipLocation = Uri.parse("file://" + getLibraryPath().getAbsolutePath() + "/" + publicationDate + "/edition/" + uri.getPathSegments().get(2) + "/advert.zip");
                intent = new Intent("uk.co.priraro.actions.UNZIP", uri).setClass(getContext(), UnzippingService.class);
                intent.putExtra("zipLocationExtra", zipLocation.getPath());
                intent.putExtra("unzipLocationExtra", getLibraryPath().getAbsolutePath() + "/" + publicationDate + "/edition/" + uri.getPathSegments().get(2) + "/advert/");
                String password = MD5Util.MD5("ZIP_PASSWORD_SALT_PLACEHOLDER" + publicationDate);
                intent.putExtra("zipPasswordExtra", password);
                break;
            }

            case EconomistUriMatcher.AUDIO: {
                int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                File location = null;
                try {
                    location = getFile(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new IllegalStateException("problem getting unzip intent for " + uri, e);
                }
                intent = new Intent("uk.co.priraro.actions.UNZIP", uri).setClass(getContext(), UnzippingService.class);
                // The zip is named after the Uri's last segment and lies inside the directory it
                // is extracted into.
                intent.putExtra("zipLocationExtra", location.getPath() + "/" + uri.getLastPathSegment() + ".zip");
                intent.putExtra("unzipLocationExtra", location.getPath());
                String password = MD5Util.MD5("ZIP_PASSWORD_SALT_PLACEHOLDER" + publicationDate);
                intent.putExtra("zipPasswordExtra", password);
                break;
            }
            default:
                throw new IllegalStateException("problem getting unzip intent for " + uri);

        }
        return intent;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase mDb = getDataBase();
        mDb.beginTransaction();
        ContentProviderResult[] results;
        try {
            int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                ContentProviderOperation operation = operations.get(i);
                // Before each operation after the first that allows yielding,
                // yieldIfContendedSafely commits the work so far and, if another thread is
                // waiting, lets it run and sleeps SLEEP_AFTER_YIELD_DELAY before a new transaction
                // begins.
                if (i > 0 && operation.isYieldAllowed()) {
                    mDb.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                }
                // Passing results and i lets an operation use back-references to ids produced by
                // earlier operations in the same batch.
                results[i] = operation.apply(this, results, i);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        return results;
    }


    public static Uri translate(Uri fileUri) {
        List<String> seg = fileUri.getPathSegments();
        int size = seg.size();
        String region = seg.get(size - 2);
        String date = seg.get(size - 4);
        return Economist.Issue.URI.buildUpon().appendPath("" + date).appendPath(region).build();
    }

    public static Uri getZipPath(Uri uri) {

        switch (matcher.match(uri)) {
            case EconomistUriMatcher.EDITION: {
                int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                return Uri.parse("file://" + getLibraryPath().getAbsolutePath() + "/" + publicationDate + "/edition/" + uri.getLastPathSegment() + "/MANIFEST_" + uri.getLastPathSegment() + ".zip");
            }

            default:
                throw new IllegalStateException("problem getting zip location for " + uri);

        }
    }


    /**
     * Same folder as getZipPath, for the .xml manifest.
     */
    public static Uri getManifestPath(Uri uri) {
        switch (matcher.match(uri)) {
            case EconomistUriMatcher.EDITION: {
                int publicationDate = Integer.parseInt(uri.getPathSegments().get(1));
                return Uri.parse("file://" + getLibraryPath().getAbsolutePath() + "/" + publicationDate + "/edition/" + uri.getLastPathSegment() + "/MANIFEST_" + uri.getLastPathSegment() + ".xml");
            }

            default:
                throw new IllegalStateException("problem getting zip location for " + uri);

        }

    }

    /**
     * Returns null when the query finds no row; the cursor is closed whether or not one is found.
     * Used by update to notify edition-scoped section Uris.
     */
    private Long getEditionId(Uri uri) {
        Long cret = null;
        Cursor cursor = null;
        try {
            cursor = query(uri, new String[]{"edition_id"});
            if (cursor.moveToFirst()) {
                cret = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return cret;
    }

    /**
     * Shorthand for query with no selection, arguments or sort order.
     */
    private Cursor query(Uri uri, String[] proj) {
        return query(uri, proj, null, null, null);
    }


    /**
     * The URL becomes the Intent data for a GET, and writeToUri tells HttpService where to store
     * the body. A URL without an authority makes getAuthority return null, and the startsWith call
     * then throws NullPointerException.
     */
    private Intent getIntentDownload(String manifest, Uri zipLocation) {
        Intent download = new Intent("GET", Uri.parse(manifest));
        download.setClass(getContext(), HttpService.class);
        Uri sectionZip = zipLocation;
        download.putExtra("writeToUri", sectionZip);
        Uri authority = Uri.parse(manifest);
        if (authority.getAuthority().startsWith("digitaledition")) {
            // Signed request: hash of shared key, timestamp and hashed path
            ArrayList<ParcelableBasicNameValuePair> params = new ArrayList<ParcelableBasicNameValuePair>(2);
            // Unix time in seconds; the same value goes into the hash and into px-time, so both
            // sides hash the same text, for example "1000" in both places.
            Long time = System.currentTimeMillis() / 1000L;
            String shared = "SHARED_SECRET_PLACEHOLDER";
            // The signature is the MD5 of the shared string, the decimal timestamp and the MD5 of
            // the URL path, concatenated in that order.
            String hash = MD5Util.MD5(shared + time + MD5Util.MD5(authority.getPath()));
            params.add(new ParcelableBasicNameValuePair("px-hash", hash));
            params.add(new ParcelableBasicNameValuePair("px-time", Long.toString(time)));
            download.putExtra("novoda.lib.httpservice.extra.PARAMS", params);

        }
        return download;
    }


    /**
     * Reads the saved region through the provider's own context. A missing saved region surfaces
     * as an IllegalStateException from PreferenceUtil, rethrown as an SQLiteException so query
     * callers see a database error that names both ways to supply a region.
     */
    private Region getRegion(Context context) {
        Region region;
        try {
            region = PreferenceUtil.getRegion(getContext());
        } catch (IllegalStateException e) {
            throw new SQLiteException("A region needs to be specified in the selection OR saved in the preferences " + e.getMessage());
        }
        return region;
    }

    /**
     * Applies the same rule as the region-scoped query cases: a where clause that does not mention
     * region is replaced, together with its arguments, by the saved region's ordinal.
     */
    private Cursor getCursorWithRegionFilter(String tableName, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        Region region;
        if (TextUtils.isEmpty(where) || !where.contains("region")) {
            region = getRegion(getContext());
            where = "region=?";
            selectionArgs = new String[]{Integer.toString(region.ordinal())};
        }
        SQLiteDatabase dataBase = getDataBase();
        return SQLiteInstrumentation.query(dataBase, tableName, projection, where, selectionArgs, null, null, sortOrder);
    }
}
