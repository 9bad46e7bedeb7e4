/*
 * Drives a home-screen audio player widget along two paths. Outward, a button tap arrives as a
 * broadcast named after its control. onWidgetActionReceive re-broadcasts it as an "update" intent
 * whose "type" extra names that control, and WidgetRequestReceiver subclasses turn this into play,
 * pause, next or previous calls. Inward, the player service calls play, pause and song, which
 * build a RemoteViews and push it to every placed widget. onWidgetUpdate lays out the click
 * targets, then asks for the current state with a "status" request.
 */
package uk.co.priraro.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.List;

import uk.co.priraro.R;
import uk.co.priraro.player.PlayerService;
import uk.co.priraro.util.Log;

public class AudioPlayerWidget extends BaseAppWidgetProvider {

    /**
     * Created lazily by getInstance for outside callers. play, pause and song touch no instance
     * state, so calling them on this object works even though the system makes its own instances
     * to deliver broadcasts.
     */
    private static AudioPlayerWidget instance;
    /**
     * Action and extra key of the outgoing request broadcast; WidgetRequestReceiver reads the
     * extra by the same key, and its value is one of the control action names below.
     */
    public static final String UPDATE_REQUEST_ACTION = "update";
    public static final String UPDATE_REQUEST_EXTRA = "type";
    public static final String PLAY_ACTION = "play";
    public static final String PAUSE_ACTION = "pause";
    public static final String NEXT_ACTION = "next";
    public static final String PREVIOUS_ACTION = "previous";
    /**
     * Sent only by requestStatus and left out of CUSTOM_ACTIONS, so the provider's own onReceive
     * never intercepts it.
     */
    public static final String STATUS_ACTION = "status";
    /**
     * Actions the base onReceive claims for this provider; each is also the action of a button
     * PendingIntent set in initializeView.
     */
    private static final List<String> CUSTOM_ACTIONS = Arrays.asList(PREVIOUS_ACTION, PLAY_ACTION, PAUSE_ACTION, NEXT_ACTION);
    private static final Class<? extends Service> SERVICE_CLASS = PlayerService.class;

    public static synchronized AudioPlayerWidget getInstance() {
        if (instance == null) {
            instance = new AudioPlayerWidget();
        }
        return instance;
    }

    @Override
    protected List<String> getCustomActions() {
        return CUSTOM_ACTIONS;
    }

    @Override
    protected void onWidgetCreate(Context context) {
        startService(context, SERVICE_CLASS);
    }

    @Override
    protected void onWidgetDestroy(Context context) {
    }

    @Override
    protected void onWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        initializeView(context, appWidgetManager, appWidgetId);
        // The fresh layout shows play and a loading cover; the status request lets the player side
        // report its real state back through play, pause or song.
        requestStatus(context);
    }

    @Override
    protected void onWidgetActionReceive(Context context, String action, int appWidgetId) {
        // The base class calls this once per placed widget id, so with two widgets placed one tap
        // sends two request broadcasts.
        sendUpdateRequest(context, action);
    }

    public void pause(PlayerService service) {
        if (Log.Player.verboseLoggingEnabled()) Log.Player.v("pausing the Audio Widget");

        // Skips building views when no widget is placed, since getAppWidgetIds then returns an
        // empty array.
        if (hasInstances(service)) {
            RemoteViews updateViews = getRemoteViews(service);
            // Play and pause share one slot: hiding one and showing the other makes the slot offer
            // play while paused and pause while playing.
            updateViews.setViewVisibility(R.id.pause_track, View.GONE);
            updateViews.setViewVisibility(R.id.play_track, View.VISIBLE);
            applyChanges(service, updateViews);
        }
    }

    public void play(PlayerService service) {
        if (Log.Player.verboseLoggingEnabled()) Log.Player.v("playing audio widget");

        if (hasInstances(service)) {
            RemoteViews updateViews = getRemoteViews(service);
            updateViews.setViewVisibility(R.id.pause_track, View.VISIBLE);
            updateViews.setViewVisibility(R.id.play_track, View.GONE);
            applyChanges(service, updateViews);
        }
    }

    public void song(PlayerService service, String song) {
        if (Log.Player.verboseLoggingEnabled()) Log.Player.v("playing song : " + song);

        // Unlike play and pause, song checks for a null service before hasInstances uses it as a
        // context.
        if (service != null && hasInstances(service)) {
            RemoteViews updateViews = getRemoteViews(service);
            updateViews.setTextViewText(R.id.section_title, song);
            applyChanges(service, updateViews);
        }
    }

    /**
     * Sends one RemoteViews to every id of this provider, so all placed widgets show the same
     * state.
     */
    private void applyChanges(Context context, RemoteViews updateViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }

    private void requestStatus(Context context) {
        sendUpdateRequest(context, STATUS_ACTION);
    }

    private void sendUpdateRequest(Context context, String action) {
        // Implicit intent with no target class, so which receivers get it depends on who registers
        // for the "update" action.
        Intent intent = new Intent(UPDATE_REQUEST_ACTION);
        intent.putExtra(UPDATE_REQUEST_EXTRA, action);
        context.sendBroadcast(intent);
    }

    private void initializeView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = getRemoteViews(context);
        setPendingIntent(remoteViews, R.id.previous_track, PREVIOUS_ACTION, context, appWidgetId);
        setPendingIntent(remoteViews, R.id.play_track, PLAY_ACTION, context, appWidgetId);
        setPendingIntent(remoteViews, R.id.pause_track, PAUSE_ACTION, context, appWidgetId);
        // Pause starts hidden, so the widget opens showing play until a play call swaps the two
        // buttons.
        remoteViews.setViewVisibility(R.id.pause_track, View.GONE);
        setPendingIntent(remoteViews, R.id.next_track, NEXT_ACTION, context, appWidgetId);
        remoteViews.setOnClickPendingIntent(R.id.list_track, getPendingIntentForActivity(context));
        remoteViews.setOnClickPendingIntent(R.id.track_image_cover, getPendingIntentForActivity(context));
        updateWidget(context, appWidgetManager, remoteViews, appWidgetId);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, RemoteViews remoteViews, int appWidgetId) {
        if (Log.Player.verboseLoggingEnabled()) Log.Player.v("updating widget : " + appWidgetId);

        // The share button sends a plain-text ACTION_SEND with the fixed text "title";
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside an
        // activity context.
        remoteViews.setOnClickPendingIntent(R.id.share_track, getPendingIntentForShare(context, "title"));

        remoteViews.setImageViewResource(R.id.track_image_cover, R.drawable.issue_cover_loading);

        if (Log.Player.verboseLoggingEnabled()) Log.Player.v("set up track");

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Each call builds a new RemoteViews from the audio_player_widget layout, holding only the
     * changes made to it afterwards.
     */
    private RemoteViews getRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.audio_player_widget);
    }

    @SuppressWarnings("deprecation")
    private PendingIntent getPendingIntentForShare(Context context, String shareText) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, shareIntent, 0);
    }

    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = getComponentName(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        return appWidgetIds.length > 0;
    }

    @Override
    protected Class<? extends BaseAppWidgetProvider> getAppWidgetProviderClass() {
        return AudioPlayerWidget.class;
    }
}
