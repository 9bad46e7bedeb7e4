/*
 * Static helpers that answer questions about issues, editions, sections and articles by querying
 * the app's content provider through a ContentResolver. They map between product ids, issue ids,
 * issue-edition ids, edition ids, dates and section codes, and they check download, audio, cover
 * and purchase state. Region is stored as the Region enum ordinal and is usually taken from the
 * user's preferences. Several checks add an access filter: "access>0" when the subscriber manager
 * grants access, otherwise "access<2". Every method closes its cursor in finally. A miss is
 * reported as null, ID_NOT_FOUND, -1, 0 or "", depending on the method.
 */
package uk.co.priraro.provider.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.mutualmobile.androidshared.utils.MMLogger;

import java.util.List;

import uk.co.priraro.Economist;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.UriUtils;
import uk.co.priraro.xml.model.Region;

public class Query {
    /**
     * Matches the literal text "null", such as an id built by concatenating a null value.
     * getIssueId treats it like an empty id and skips the query.
     */
    private final static String NULL = "null";

    private final static String[] ID = new String[] {
            "_id"
    };

    /**
     * Column order matters: getEditionUri reads index 0 as the publication date and index 1 as the
     * region ordinal.
     */
    private final static String[] GETEDITIONURI_PROJECTION = new String[] {
            "publication_date", "region"
    };

    private static final String[] ID_PROJECTION_EDITION = new String[] {
            "_id"
    };
    
    /**
     * Returned by getEditionIdFromSectionUri and getSectionId when nothing matches.
     * getNumberOfSectionToDownload uses it to detect a missing edition.
     */
    public static final long ID_NOT_FOUND = -1;
    
    /**
     * Get the issue Id associated with the given edition.
     */
    public static Long getIssueId(Context c, String edition_id) {
        return getIssueId(c.getContentResolver(), edition_id);
    }

    /**
     * Appends the edition id as a path segment and reads issue_id from the first row. For example,
     * "7" queries the edition URI with "/7" appended. Returns null when the id is empty or "null",
     * when no row exists, or when the query throws; the error is logged.
     */
    public static Long getIssueId(ContentResolver cr, String edition_id) {
        Long id = null;
        if (!TextUtils.isEmpty(edition_id) && !NULL.equals(edition_id)) {
            Cursor c = null;
            try {
                Uri uri = Uri.withAppendedPath(Economist.Edition.URI,
                        edition_id);
                c = cr.query(uri, null, null, null, null);
                if (c.moveToFirst())
                    id = c.getLong(c.getColumnIndex("issue_id"));
            } catch (Exception err) {
                MMLogger.logError(Query.class.getSimpleName(), "Error getting Issue Id", err);
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return id;
    }

    public static Long getIssueIdByProductId(Context c, String productId) {
        return getIssueIdByProductId(c.getContentResolver(), productId);
    }

    /**
     * Returns the _id of the first issue whose product_id matches, or null when none does.
     */
    public static Long getIssueIdByProductId(ContentResolver cr, String product_id) {
        Long id = null;

        Cursor c = null;
        try {
            String selection = "product_id" + "=?";
            String[] selectionArgs = new String[] {
                    product_id
            };

            c = cr.query(Economist.Issue.URI, null, selection, selectionArgs, null);

            if (c.moveToFirst()) {
                id = c.getLong(c.getColumnIndex("_id"));

            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }


    public static String getIssueDateByProductId(Context c, String productId) {
        return getIssueDateByProductId(c.getContentResolver(), productId);
    }

    /**
     * Returns publication_date as a string, or null when no issue has this product id.
     */
    public static String getIssueDateByProductId(ContentResolver cr, String product_id) {
        String issueDate = null;
        Cursor c = null;

        try {
            String selection = "product_id" + "=?";
            String[] selectionArgs = new String[] {
                    product_id
            };

            c = cr.query(Economist.Issue.URI, null, selection, selectionArgs, null);

            if (c.moveToFirst()) {
                issueDate = c.getString(c.getColumnIndex("publication_date"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return issueDate;
    }

    /**
     * Get the edition id associated with the given edition uri.
     *
     * @param edition_uri a section uri of the edition
     * @return edition id
     */
    public static String getEditionIdFromSectionEdition(ContentResolver cr, Uri edition_uri) {
        // Reads the edition_id column of the first row that edition_uri yields, or returns null
        // when it yields none.
        String id = null;

        Cursor c = null;
        try {
            c = cr.query(edition_uri, null, null, null, null);
            if (c.moveToFirst())
                id = c.getString(c.getColumnIndex("edition_id"));
        } finally {
            if (c != null)
                c.close();
        }

        return id;
    }
    
    /**
     * Get the edition id from a section uri
     */
    public static long getEditionIdFromSectionUri(ContentResolver cr, Uri edition_uri) {
        // Returns ID_NOT_FOUND when the URI yields no rows. Otherwise returns the
        // first row's _id.
        long id = ID_NOT_FOUND;
        Cursor c = null;
        
        try {
            // The projection holds only _id, so column 0 is that id.
            c = cr.query(edition_uri, new String[] {"_id"}, null, null, null);
            if (c.moveToFirst())
                id = c.getLong(0);
        } finally {
            if (c != null)
                c.close();
        }
        
        return id;
    }

    public static String getEditionId(ContentResolver cr, Uri edition_uri) {
        // Unlike getEditionIdFromSectionEdition, this reads the row's own _id, as a string. It
        // returns null when the URI yields no row.
        String id = null;

        Cursor c = null;
        try {
            c = cr.query(edition_uri, null, null, null, null);
            if (c.moveToFirst())
                id = c.getString(c.getColumnIndex("_id"));
        } finally {
            if (c != null)
                c.close();
        }

        return id;
    }

    public static Long getEditionIdFromIssueUri(Context context, Uri uri) {
        Long issueId = null;
        Cursor c = null;

        try {
            // Path segment 1 is matched against publication_date. Segment 2 is a Region name,
            // converted to its ordinal because the region column stores ordinals. Any exception,
            // such as a short path or an unknown region name, yields null. The value held in
            // issueId is the _id of an issue-edition row.
            String selection = "publication_date" + "=? " + "and " + "region"
                    + "=?";
            List<String> pathSegment = uri.getPathSegments();
            c = context.getContentResolver().query(Economist.IssueEdition.URI, ID, selection,
                    new String[] {
                            pathSegment.get(1), Region.valueOf(pathSegment.get(2)).ordinal() + ""
                    }, null);

            if (c.moveToFirst())
                issueId = c.getLong(c.getColumnIndex("_id"));
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null)
                c.close();
        }

        return issueId;
    }

    //This should be robust to nulls in the editions uri
    public static Long getEditionId(Context context, Long issueId) {
        // Picks the edition of the given issue for the user's preferred region. The region is read
        // from preferences before the null check. Returns null when issueId is null or no edition
        // exists for that region.
        Region region = PreferenceUtil.getRegion(context);
        Long id = null;
        ContentResolver cr = context.getContentResolver();
        
        if (null == issueId){
            return id;
        }

        Cursor c = null;
        try {
            c = cr.query(Economist.Edition.URI, null, "issue_id" + "=?" + " and " + "region" + "=?",
                    new String[] {
                            issueId + "", region.ordinal() + ""
                    }, null);

            if (c.moveToFirst())
                id = c.getLong(c.getColumnIndex("_id"));
        } finally {
            if (c != null)
                c.close();
        }

        return id;
    }

    public static String getIssueDateFromIssueId(ContentResolver cr, long issueId) {
        Cursor c = null;
        // Starts as "", so an issue with no row yields an empty string, not null.
        String issueDate = "";

        try {
            String column_name = "publication_date";
            c = cr.query(Economist.Issue.URI, new String[] {
                    column_name
            }, "_id" + "=?", new String[] {
                    issueId + ""
            }, null);

            if (c.moveToFirst())
                issueDate = c.getString(c.getColumnIndex(column_name));

        } finally {
            if (c != null)
                c.close();
        }

        return issueDate;
    }

    public static String getIssueDateFromEditionId(ContentResolver cr, long editionId) {
        // Chains two lookups. For editionId 7, getIssueId resolves edition "7" to its issue_id,
        // and that issue's publication_date is returned. If the edition is unknown the result is
        // null, while an unknown issue yields "".
        Long issueId = getIssueId(cr, editionId + "");
        return issueId == null ? null : getIssueDateFromIssueId(cr, issueId);
    }

    public static String getAccessLevelSelectionForSection(Context c, String uri) {
        // The application context must be a SubscriberManager, or the cast throws. Rows with
        // access 1 pass both filters: access 0 passes only "<2", and access 2 or more passes only
        // ">0".
        boolean fullAccess = ((SubscriberManager) c.getApplicationContext()).hasAccessToEditionUriWithIdAndSection(uri);
        String accessLevel = fullAccess ? "access>0" : "access<2";
        return accessLevel;
    }

    public static boolean areAllSectionsAudioDownloaded(Context c, String sections_uri) {
        // Returns true when no accessible section with non-null audio has audio_status 5.
        return !areThereSection(c, sections_uri, 5);
    }

    public static boolean areThereSectionInProgress(Context c, String sections_uri) {
        Cursor cursor = null;
        try {
            // Returns true if at least one accessible section has audio_status 1, 2, 3 or 4. Order
            // inside IN does not matter.
            String selection = "audio_status" + " in ("
                    + 1 + ","
                    + 2 + ","
                    + 4 + ","
                    + 3 + ") and "
                    + getAccessLevelSelectionForSection(c.getApplicationContext(), sections_uri);
            cursor = c.getContentResolver().query(Uri.parse(sections_uri), null, selection, null,
                    null);

            if (cursor.moveToFirst())
                return true;
            else
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static boolean areThereSectionToDownload(Context c, String sections_uri) {
        // Returns true if some accessible section with audio has audio_status 0.
        return areThereSection(c, sections_uri, 0);
    }

    private static boolean areThereSection(Context c, String sections_uri, int sectionStatus) {
        // The selection requires non-null audio, an audio_status equal to the given status (bound
        // as a string argument) and the access filter. Only existence is tested, via moveToFirst.
        String selection = "audio" + " NOT NULL AND " + "audio_status" + "=? and "
                + getAccessLevelSelectionForSection(c.getApplicationContext(), sections_uri);
        Cursor cursor = null;
        try {
            cursor = c.getContentResolver().query(Uri.parse(sections_uri), null, selection,
                    new String[] {
                            sectionStatus + ""
                    }, null);
            if (cursor.moveToFirst())
                return true;
            else
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static String getProductId(ContentResolver cr, Long issueId) {
        String productId = null;

        // A null issueId returns null without querying. Otherwise the id is appended to the issue
        // URI and product_id is read from the first row.
        if (issueId != null) {
            Cursor c = null;
            try {
                Uri uri = Uri.withAppendedPath(Economist.Issue.URI,
                        issueId + "");
                c = cr.query(uri, null, null, null, null);
                if (c.moveToFirst()) {
                    productId = c.getString(c.getColumnIndex("product_id"));
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return productId;
    }

    public static int getDllStatus(ContentResolver cr, Uri editionUri) {
        // Returns 0 when the URI yields no row. Otherwise it returns the download_status of the
        // first row.
        int status = 0;
        Cursor cursor = null;
        try {
            cursor = cr.query(editionUri, new String[] {
                "download_status"
            }, null, null, null);
            if (cursor.moveToFirst()) {
                status = cursor.getInt(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }
    

    /**
     * Builds an issue URI as issue base + "/date/REGIONNAME", the form getEditionIdFromIssueUri
     * parses back. For a row (D, 1) it appends D and Region.values()[1].name(). Returns null when
     * no row has this id. A stored ordinal outside the enum throws ArrayIndexOutOfBoundsException.
     */
    public static Uri getEditionUri(Activity activity, long editionId) {
        Uri getEdition = null;
        Cursor c = null;

        try {
            String selection = "_id" + "=?";
            c = activity.getContentResolver().query(Economist.IssueEdition.URI,
                    GETEDITIONURI_PROJECTION, selection,
                    new String[] {
                            Long.toString(editionId)
                    }, null);
            if (c.moveToFirst()) {
                int date = c.getInt(0);
                Region reg = Region.values()[c.getInt(1)];
                getEdition = Economist.Issue.URI.buildUpon()
                        .appendPath(Integer.toString(date))
                        .appendPath(reg.name())
                        .build();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return getEdition;
    }

    /**
     * Gets the database id of a section.
     *
     * @return -1 if not found
     */
    public static long getSectionId(ContentResolver cr, Uri uri) {
        Cursor cursor = null;
        try {
            // request, for the issue date
            String selectIdsForIssue = "(SELECT _id FROM issue_edition WHERE publication_date=?)";
            // request, for the section code
            String whereCode = "(code=?)";
            // Path segment 1 supplies the issue date and the last segment the section code. A
            // section matches if its edition belongs to an issue edition with that date and its
            // code is equal. Editions of different regions can share a date, so the first row the
            // provider returns is used.
            String where = "edition_id" + " IN " + selectIdsForIssue + " AND "
                    + whereCode;
            String[] whereArgs = new String[] {
                    uri.getPathSegments().get(1), uri.getLastPathSegment()
            };
            cursor = cr.query(Economist.Section.URI, null, where, whereArgs, null);
            if (!cursor.moveToFirst()) {
                return ID_NOT_FOUND;
            }
            return cursor.getLong(cursor.getColumnIndex("_id"));
        } finally {
            if (null != cursor)
                cursor.close();
        }
    }

    /**
     * Gets the database id of a section.
     *
     * @return -1 if not found
     */
    public static long getSectionId(Context context, Uri uri) {
        return getSectionId(context.getContentResolver(), uri);
    }

    public static long getIssueIdByDate(Context context, String date) {
        // Uses the primitive -1 for an empty date, the text "null", or no matching issue, unlike
        // the null returned by getIssueIdByProductId.
        long id = -1L;
        if (TextUtils.isEmpty(date) || "null".equals(date))
            return id;

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Economist.Issue.URI, null,
                    "publication_date" + "=?", new String[] {
                            date
                    }, null);
            if (c.moveToFirst())
                id = c.getLong(c.getColumnIndex("_id"));
        } finally {
            if (c != null)
                c.close();
        }

        return id;
    }

    public static boolean areCoversDownloaded(Context context) {
        boolean downloaded = false;
        Cursor c = null;
        try {
            // True when at least one current, non-back-issue edition in the preferred region has
            // cover_status 1.
            c = context.getContentResolver().query(Economist.CurrentEditions.URI, null,
                    "region" + "=? AND " + "cover_status" + "=1 AND "
                            + "is_back_issue" + "=0",
                            new String[] {
                                Integer.toString(PreferenceUtil.getRegion(context).ordinal())
                            }, null);
            if (c.getCount() > 0)
                downloaded = true;
            else
                downloaded = false;
        } finally {
            if (c != null)
                c.close();
        }
        return downloaded;
    }
    
    public static boolean areSomeCoversDownloaded(Context context) {
    	Cursor c = null;
    	Cursor cEdition = null;
    	try {
    		// Compares the count of current editions with covers (c) against all current editions
    		// (cEdition), both for the preferred region and excluding back issues. Returns true
    		// when two or more covers are present, or when every edition has one. That includes a
    		// region with no editions at all, since 0 equals 0.
    		c = context.getContentResolver().query(Economist.CurrentEditions.URI, null,
    				"region" + "=? AND " + "cover_status"
    				+ "=1 AND " + "is_back_issue" + "=0",
    				new String[] {
    					Integer.toString(PreferenceUtil.getRegion(context).ordinal())
    				}, null);
    		cEdition = context.getContentResolver().query(Economist.CurrentEditions.URI, null,
    				"region" + "=? AND " + "is_back_issue" + "=0",
    				new String[] {
    					Integer.toString(PreferenceUtil.getRegion(context).ordinal())
    				}, null);
    				//api doc: When invoked without an explicit sort order, the order of rows is undefined. 
    				//c.getCount() will never be greater than cEdition.getCount()
    				if((c.getCount()>=2) || (cEdition.getCount()==c.getCount()))
    					return true;
    				else
    					return false; 
    	}
    	finally {
    		if (c != null)
    			c.close();
    		if (cEdition != null)
    			cEdition.close();
    	}

    }

    /**
     * Retrieves a new Uri of last issue. This uri is a valid issue uri that can
     * be passed to a magazine activity.
     */
    public static Uri newEdition(Context context) {
        Cursor c = null;
        try {
            // Uses the last row's publication_date as the newest, as the provider orders rows.
            // Returns null when the value returned by PreferenceUtil.setAutoDownloadLastIssue
            // equals that date, or when there are no rows. Otherwise it returns an issue URI built
            // from the preferred region name and the date.
            c = context.getContentResolver().query(Economist.CurrentEditions.URI,
                    new String[] {
                        "publication_date"
                    }, null, null, null);
            if (c.moveToLast()) {
                final int new_publication_date = c.getInt(0);
                // Check whether we have passed to a new edition
                int set_new_edition_date = PreferenceUtil.setAutoDownloadLastIssue(context,
                        new_publication_date);

                if (set_new_edition_date == new_publication_date) {       
                    return null;
                }

                // The date is read again here as a string, while the comparison above used the int
                // from column 0.
                Uri newIssueUri = UriUtils.buildIssueUriWithRegion(
                        PreferenceUtil.getRegionName(context),
                        c.getString(c.getColumnIndex("publication_date")));

                return newIssueUri;
            } else {
                if (Log.verboseLoggingEnabled()) {
                    Log.v("No results");
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public static int getDateOfNewIssue(Context context) {
        Cursor c = null;
        int newIssueDate = 0;
        try {
            // The same column is projected twice, and only index 0 is read. Returns 0 when no
            // current edition is outside the back issues.
            c = context.getContentResolver().query(Economist.CurrentEditions.URI,
                    new String[] {
                            "publication_date", "publication_date"
                    }, "is_back_issue" + "=0", null, null);
            if (c.moveToLast()) {
                newIssueDate = c.getInt(0);
            } else if (Log.verboseLoggingEnabled()) {
                Log.v("No results");
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return newIssueDate;
    }

    public static boolean isIssuePurchased(ContentResolver cr, Uri uri) {
        Cursor c = null;
        try {
            // The URI's last path segment is used as the publication date. Returns true only when
            // the first matching issue has purchase_status 1.
            c = cr.query(Economist.Issue.URI, null, "publication_date" + "=?",
                    new String[] {
                        uri.getLastPathSegment()
                    }, null);

            if (c.moveToFirst()) {
                int purchaseStatus = c.getInt(c.getColumnIndex("purchase_status"));
                if (purchaseStatus == 1)
                    return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public static boolean isAnyIssuePurchased(ContentResolver cr) {
        Cursor c = null;
        try {
            // True when any issue row has purchase_status 1.
            c = cr.query(Economist.Issue.URI, null, "purchase_status"
                    + "= " + 1, null, null);
            if (c.getCount() > 0) {
                return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Calculate the number of section which are not done downloading for the given edition.
     *
     * @param section sections uri of the edition
     */
    public static int getNumberOfSections(Context context, Uri section) {
        SubscriberManager subscriber = (SubscriberManager) context.getApplicationContext();

        // Counts accessible sections whose download_status is anything but 2. Any exception,
        // including a null cursor, yields 0.
        boolean isSub = subscriber.hasAccessToEditionUriWithIdAndSection(section.toString());
        Cursor cursor = null;
        int numberOfSections;
        try {
            cursor = context.getContentResolver().query(section, null,
                    (isSub ? "access>0" : "access<2")
                            + " AND " + "download_status" + "!="
                            + 2,
                    null, null);
            numberOfSections = cursor.getCount();
        } catch (Exception e) {
            numberOfSections = 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return numberOfSections;
    }

    public static int isAudioArticleReady(Context context, long articleId) {

        // Returns the article's section_audio_status, or -1 when the article is missing or its
        // audio column is null.
        int articleSectionStatus = -1;
        Cursor c = null;

        try {
            String selection = "audio" + " NOT NULL and _id=?";
            c = context.getContentResolver().query(Economist.Article.URI, null, selection,
                    new String[] {
                            articleId + ""
                    }, null);
            if (c.moveToFirst()) {
                articleSectionStatus = c.getInt(c.getColumnIndex("section_audio_status"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return articleSectionStatus;
    }

    /**
     * Check whether an edition has finished downloading
     */
    public static boolean isEditionFinished(Context context, Uri editionUri) {
        int download_status = Query.getDllStatus(context.getContentResolver(), editionUri);
        if (Log.verboseLoggingEnabled()) {
            Log.v("Download status for " + editionUri + " --> " + download_status);
        }
        // Finished means the edition's download_status is 6, or no accessible section below status
        // 2 remains. A missing edition makes the count -1, so that case does not pass the second
        // test.
        return download_status == 6
                || getNumberOfSectionToDownload(context, editionUri) == 0;
    }

    /**
     * Ensure that if a section has been downloaded for an issue the complete
     * Issue gets downloaded
     *
     * @param editionId The id of edition to ensure all sections are downloaded
     */
    public static boolean ensureAllSectionDownloaded(Context context, long editionId) {
        Uri editionUri = ContentUris.withAppendedId(Economist.Edition.URI, editionId);
        // When sections remain, the update runs whatever the current status is, and true is
        // returned. A count of 0, or -1 for a missing edition, returns false without writing.
        if (Query.getNumberOfSectionToDownload(context, editionUri) > 0) {
            // Mark the edition as in progress so that the remaining sections get downloaded
            ContentValues values = new ContentValues(1);
            values.put("download_status", Integer.valueOf(3));
            context.getContentResolver().update(Economist.Edition.URI, values, "_id"
                    + "=?", new String[] {
                        editionId + ""
                    });
            return true;
        }
        return false;

    }

    /**
     * Returns the number of sections the user has access to that have NOT been fully downloaded
     *
     * @param context current context
     * @param uri same as Query#getNumberOfSections(Context, Uri)
     */
    public static int getNumberOfSectionToDownload(Context context, Uri uri) {
        SubscriberManager subMgr = (SubscriberManager) context.getApplicationContext();
        // Uses hasAccessToEditionUriWithId, not the WithIdAndSection variant used by
        // getNumberOfSections, so the two counts may apply different access filters for the same
        // user.
        boolean isSub = subMgr.hasAccessToEditionUriWithId(uri);

        long editionId;
        Cursor cur = null;
        try {
            // First step: resolve the edition _id from uri. This cursor is closed here before cur
            // is reassigned, so the finally block closes only the second one. A URI with no row
            // returns -1.
            cur = context.getContentResolver().query(uri, ID_PROJECTION_EDITION, null, null, null);
            editionId = ID_NOT_FOUND;
            if (cur.moveToFirst()) {
                editionId = cur.getLong(cur.getColumnIndex("_id"));
            }
            cur.close();

            if (editionId == ID_NOT_FOUND) {
                // no editions found
                return -1;
            }

            // Counts sections of that edition whose download_status is below 2 and that pass the
            // access filter. For example, statuses 0, 1 and 2 give a count of 2.
            String selection = "download_status" + "<? AND " + "edition_id"
                    + "=? AND " + (isSub ? "access>0" : "access<2");

            cur = context.getContentResolver().query(Economist.Section.URI, new String[] {
                "download_status"
            },
                    selection,
                    new String[] {
                            Integer.toString(2), Long.toString(editionId)
                    }, null);

            return cur.getCount();
        } finally {
            cur.close();
        }
    }

}
