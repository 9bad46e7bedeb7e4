/*
 * Shows a home-screen gallery of issue covers for the current region, one cover at a time with
 * left and right arrows. The cover shown is a 1-based position into the rows of CurrentEditions
 * whose cover is ready. A manifest receiver gets a fresh instance for each broadcast, so the
 * position travels as an extra in each arrow's PendingIntent. onWidgetActionReceive reads it into
 * the position field and getIssue clamps it and reads that row. onWidgetUpdate then redraws the
 * arrows, date and cover and re-arms the arrows with position minus one and plus one.
 */
package uk.co.priraro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

public class IssueGallery extends BaseAppWidgetProvider {

    private static final String ACTION = "uk.co.priraro.action.UPDATE_WIDGET_AFTER_DOWNLOAD";
    /**
     * Two actions rather than one keep the left and right PendingIntents distinct; with a shared
     * action, FLAG_UPDATE_CURRENT would make both carry whichever position was written last.
     */
    public static final String MOVE1_ACTION = "uk.co.ecnomist.action.MOVE1";
    public static final String MOVE2_ACTION = "uk.co.ecnomist.action.MOVE2";
    /**
     * Pixel size that covers are scaled to before going into the RemoteViews.
     */
    private static final int HEIGHT = 190;
    private static final int WIDTH = 142;
    /**
     * This broadcast carries no position extra, so receiving it redraws at the default position.
     */
    public static final Intent UPDATE_WIDGET_AFTER_DOWNLOAD = new Intent(ACTION);
    private static final List<String> CUSTOM_ACTIONS = Arrays.asList(MOVE1_ACTION, MOVE2_ACTION, ACTION);
    private static final String POSITION_EXTRA = "uk.co.priraro.extras.POSITION";
    /**
     * Set from the incoming intent, then read by getIssue and onWidgetUpdate during the same
     * broadcast.
     */
    private int position;

    @Override
    protected List<String> getCustomActions() {
        return CUSTOM_ACTIONS;
    }

    @Override
    protected void onWidgetActionReceive(Context context, String action, int appWidgetId, Intent requestingIntent) {
        // Must run first, because getIssue, the arrow intents and the cover click all read the
        // position field.
        getNextPositionFromIntent(requestingIntent);
        if (MOVE1_ACTION.equals(action) || MOVE2_ACTION.equals(action) || ACTION.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            onWidgetUpdate(context, appWidgetManager, appWidgetId, getIssue(context));
        }
    }

    private void getNextPositionFromIntent(Intent requestingIntent) {
        // A missing extra gives 8, which checkPosition later clamps to the row count.
        position = requestingIntent.getIntExtra(POSITION_EXTRA, 8);
    }

    private Issue getIssue(Context context) {
        Cursor c = null;
        Issue issue = new Issue();
        try {
            c = getCursor(context);
            int size = c.getCount();
            // With no ready covers, null makes onWidgetUpdate leave the widget as it was.
            if (size == 0) {
                return null;
            }
            // Clamping comes before the extreme flags are set, so they use the clamped value; with
            // 5 rows, position 9 becomes 5.
            checkPosition(size);
            settingExtremesOnIssue(issue, position, context);
            // The cursor starts before the first row, so this lands on row (position - 1)
            c.move(position);
            issue.date = convertDate(c);
            issue.cover = generateImageUri(c);
        } catch (Exception e) {
            Log.e("Problem loading the data", e);
            return null;
        } finally {
            if (c != null) c.close();
        }
        return issue;
    }

    private void checkPosition(int size) {
        // Clamps the position into 0..size inclusive.
        if (position < 0) {
            position = 0;
        }
        if (position > size) {
            position = size;
        }
    }

    /**
     * Compares against the configured cover count, not the row count. With 8 configured, position
     * 8 is latest and 1 is oldest. Latest is checked first, so with a single configured cover,
     * position 1 counts as latest.
     */
    private void settingExtremesOnIssue(Issue issue, int position, Context context) {
        int maxNumberOfCovers = PreferenceUtil.getLibraryNumberOfCovers(context);
        if (position == maxNumberOfCovers) {
            issue.latest = true;
        } else if (position == 1) {
            issue.oldest = true;
        }
    }

    private Cursor getCursor(Context context) {

        // Selects rows for the region chosen in preferences, passed as its enum ordinal, with
        // cover_status 1; no sort order is given, so row order is whatever the provider returns.
        return context.getContentResolver()
                .query(Economist.CurrentEditions.URI, null,
                        "region=? AND cover_status = 1",
                        new String[]{"" + PreferenceUtil.getRegion(context).ordinal()},
                        null);
    }

    private String convertDate(final Cursor c) {
        // The display date comes from the long timestamp column publication_date_ut.
        long publishDate = c.getLong(c.getColumnIndex("publication_date_ut"));
        return IssueUtils.formatToEconomistDateFormat(publishDate);
    }

    private Uri generateImageUri(Cursor cursor) {
        Uri.Builder uriBuilder = Economist.Issue.URI.buildUpon();
        // The region column holds an ordinal into Region; an out-of-range value throws, and
        // getIssue catches that.
        String region = Region.values()[cursor.getInt(cursor.getColumnIndexOrThrow("region"))].name();
        String publicationDate = Integer.toString(cursor.getInt(cursor
                .getColumnIndexOrThrow("publication_date")));

        // The result is the Issue URI with three path segments appended: the integer
        // publication_date, the region's enum name, then COVER.jpg.
        return uriBuilder.appendPath(publicationDate).appendPath(region).appendPath(
                "COVER.jpg").build();
    }

    @Override
    protected void onWidgetCreate(Context context) {
        // Rather than drawing directly, sends itself a MOVE1 broadcast carrying the configured
        // cover count, so the first render goes through onWidgetActionReceive and opens on the
        // latest cover.
        Intent intent = new Intent(context, getAppWidgetProviderClass());
        intent.setAction(MOVE1_ACTION);
        int numberOfCovers = PreferenceUtil.getLibraryNumberOfCovers(context);
        intent.putExtra(POSITION_EXTRA, numberOfCovers);
        context.sendBroadcast(intent);

    }

    @Override
    protected void onWidgetDestroy(Context context) {
    }

    /**
     * The base onUpdate calls the three-argument form, which this class leaves empty, so this
     * overload draws only in response to the custom broadcasts.
     */
    protected void onWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Issue issue) {
        if (issue != null) {

            RemoteViews remoteViews = getRemoteViews(context);
            remoteViews.setOnClickPendingIntent(R.id.issue_gallery_image_cover,
                    getPendingIntentForLibrary(context, position));
            setVisibilityOfArrow(issue, remoteViews);
            // From position 5 the left arrow carries 4 and the right arrow 6; when an arrow fires,
            // checkPosition keeps the new value within the row count.
            int previousPosition = this.position - 1;
            int nextPosition = this.position + 1;
            setPendingIntent(remoteViews, R.id.issue_gallery_widget_left, MOVE1_ACTION, context, previousPosition);
            setPendingIntent(remoteViews, R.id.issue_gallery_widget_right, MOVE2_ACTION, context, nextPosition);
            setDateVisibilityAndValue(issue, remoteViews);
            setBitmap(context, issue, remoteViews);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    private void setDateVisibilityAndValue(Issue issue, RemoteViews remoteViews) {
        if (issue.latest) {
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_new_issue, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_issue_date, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_issue_date, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_new_issue, View.GONE);
            remoteViews.setTextViewText(R.id.issue_gallery_widget_issue_date, issue.date);
        }
    }

    private void setVisibilityOfArrow(Issue issue, RemoteViews remoteViews) {
        // The latest cover hides the right arrow and the oldest hides the left; a middle cover
        // shows both.
        if (issue.latest) {
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_right, View.GONE);
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_left, View.VISIBLE);
        } else if (issue.oldest) {
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_left, View.GONE);
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_right, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_left, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.issue_gallery_widget_right, View.VISIBLE);
        }
    }

    private void setBitmap(Context context, Issue issue, RemoteViews remoteViews) {
        try {
            Bitmap fullsize = MediaStore.Images.Media.getBitmap(
                    context.getApplicationContext().getContentResolver(), issue.cover);
            // Scales the cover to 142 by 190 and recycles the full-size original at once; on a
            // read error the cover view gets no bitmap in this update.
            Bitmap covertBitmap = Bitmap.createScaledBitmap(fullsize, WIDTH, HEIGHT, true);
            fullsize.recycle();
            remoteViews.setImageViewBitmap(R.id.issue_gallery_image_cover, covertBitmap);
        } catch (FileNotFoundException e) {
            Log.w("FileNotFoundException loading image for the widget : ", e);
        } catch (IOException e) {
            Log.w("IOException loading image for the widget : ", e);
        }
    }

    private RemoteViews getRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.issue_gallery_widget);
    }

    @Override
    protected Class<? extends BaseAppWidgetProvider> getAppWidgetProviderClass() {
        return IssueGallery.class;
    }

    @Override
    protected void setPendingIntent(RemoteViews remoteViews, int viewId, String action, Context context, int position) {
        remoteViews.setOnClickPendingIntent(viewId, getPendingIntent(context, action, position));
    }

    @Override
    protected PendingIntent getPendingIntent(Context context, String action, int position) {
        Intent intent = new Intent(context, getAppWidgetProviderClass());
        intent.setAction(action);
        // Unlike the base version, the target position goes into the intent as an extra.
        intent.putExtra(POSITION_EXTRA, position);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Row data for one cover; both flags stay false for middle positions.
     */
    private class Issue {
        public boolean latest;
        public boolean oldest;
        public Uri cover;
        public String date;
    }

}
