/*
 * Shared AppWidgetProvider base that routes broadcasts for widget subclasses. onReceive checks
 * each action against the subclass's custom list. A match is fanned out to onWidgetActionReceive
 * once per placed widget id and ends there. Other actions reach the platform's own dispatch, which
 * calls onUpdate and onDisabled. Subclasses supply the action list, their provider class and
 * create and destroy hooks, and build button PendingIntents with the helpers here, which target
 * that class.
 */
package uk.co.priraro.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.List;

import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.Splash;

public abstract class BaseAppWidgetProvider extends AppWidgetProvider {
    
    /**
     * Read in onUpdate to decide whether onWidgetCreate runs.
     */
    private static boolean initialized = false;
    
    @Override
    public void onDisabled(Context context) {
        // Called when the last widget of this provider is removed; the subclass hook runs before
        // the platform's handling.
        onWidgetDestroy(context);
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
    	// While initialized is false, each onUpdate calls onWidgetCreate before the per-id
    	// updates.
    	if (!initialized ) {
    		onWidgetCreate(context);
    	}
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            onWidgetUpdate(context, appWidgetManager, appWidgetId);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        for (String pattern : getCustomActions()) {
            if (pattern.equals(action)) {
                // The work uses the application context, which outlives this receiver call.
                final Context ap = context.getApplicationContext();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ap);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(ap));
                for (int appWidgetId : appWidgetIds) {
                    onWidgetActionReceive(ap, action, appWidgetId, intent);
                }
                // Returning here keeps matched custom actions away from super.onReceive.
                return;
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * The four-argument form receives the raw intent so subclasses can read its extras; by default
     * it drops the intent and calls the three-argument form.
     */
    protected void onWidgetActionReceive(Context context, String action, int appWidgetId, Intent requestingIntent) {
        onWidgetActionReceive(context, action, appWidgetId);
    }

    protected void onWidgetActionReceive(Context context, String action, int appWidgetId) {
    }

    protected void onWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    }

    protected void startService(Context context, Class<? extends Service> clazz) {
        context.startService(new Intent(context, clazz));
    }

    protected void stopService(Context context, Class<?> clazz) {
        context.stopService(new Intent(context, clazz));
    }

    protected void setPendingIntent(RemoteViews remoteViews, int viewId, String action, Context context, int appWidgetId) {
        remoteViews.setOnClickPendingIntent(viewId, getPendingIntent(context, action, appWidgetId));
    }

    protected PendingIntent getPendingIntentForActivity(Context context) {
        return PendingIntent.getActivity(context, 0, 
                new Intent(context, Splash.class), 0);
    }

    protected PendingIntent getPendingIntentForLibrary(Context context, int locationPointer) {
        return PendingIntent.getActivity(context, 0, 
                Library.createIntent(context, locationPointer), 0); 
    }
    
    /**
     * Builds an explicit broadcast to the subclass's provider class with the action set.
     * appWidgetId does not go into the intent, and intents that differ only in extras match the
     * same PendingIntent, so FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the
     * same action.
     */
    protected PendingIntent getPendingIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, getAppWidgetProviderClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected ComponentName getComponentName(Context context) {
        return new ComponentName(context, getAppWidgetProviderClass());
    }

    protected abstract List<String> getCustomActions();
    
    protected abstract void onWidgetCreate(Context context);

    protected abstract void onWidgetDestroy(Context context);

    protected abstract Class<? extends BaseAppWidgetProvider> getAppWidgetProviderClass();

}
