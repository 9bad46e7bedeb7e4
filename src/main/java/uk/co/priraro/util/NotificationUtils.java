/*
 * Posts and clears the app's notifications under one shared id, so each new error or push
 * notification replaces the one shown before. Error notifications first cancel every notification
 * from the app and open the given intent, or the Splash activity by default. Push notifications
 * cancel only the shared id and fill in a missing title from the app name. Both open their intent
 * when tapped and then dismiss themselves.
 */
package uk.co.priraro.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import uk.co.priraro.R;
import uk.co.priraro.activity.Splash;

/**
 * Notification utilities
 */
public class NotificationUtils {
	
	/**
	 * Because error and push notifications both use this id, at most one of them is visible, and
	 * removeErrorNotification also removes a push notification.
	 */
	private static final int NOTIFICATION_ID  = 666;
	
	public static void errorNotification(Context ctx,String title, String message){		
		errorNotification(ctx,title,message,new Intent(ctx,Splash.class));
	}

	public static void errorNotification(Context ctx,String title, String message,Intent intent){
		
		NotificationManager notifMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all of this app's notifications, not only the shared id, before posting the
		// error.
		notifMgr.cancelAll();
		
		int icon = android.R.drawable.stat_notify_error;
	    CharSequence contentTitle = title;
	    CharSequence contentText = message;
	
	    Notification.Builder builder = new Notification.Builder(ctx);
	    builder.setContentTitle(contentTitle);
	    builder.setContentText(contentText);
	    builder.setSmallIcon(icon); 
	    // Flags 0 keeps the extras of a matching PendingIntent that already exists, unlike the
	    // FLAG_UPDATE_CURRENT used for push notifications.
	    builder.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, 0));
	    builder.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(ctx.getResources(), R.drawable.icon));
	    builder.setAutoCancel(true);
	    builder.setOngoing(false);
	    // A repeat error posted while one is still showing updates it silently.
	    builder.setOnlyAlertOnce(true);
	    builder.setTicker(String.format("%s\n%s",title,message));
	    notifMgr.notify(NOTIFICATION_ID, builder.getNotification());
	}
	
	public static void removeErrorNotification(Context ctx){
		NotificationManager notifMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMgr.cancel(NOTIFICATION_ID);
	}
	
	public static void removeAllnotifications(Context ctx){
		NotificationManager notifMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMgr.cancelAll();
	}
	
	public static void pushNotification(Context ctx,String title, String message,Intent intent){
		NotificationManager notifMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMgr.cancel(NOTIFICATION_ID);
		
		Notification.Builder builder = new Notification.Builder(ctx);
		
		// Without this, String.format would put the text "null" in the ticker.
		if(title == null) title = ctx.getResources().getString(R.string.app_name);
		builder.setContentTitle(title);
		
		if(message != null){
			builder.setContentText(message);
			builder.setTicker(String.format("%s\n%s",title,message));	
		}else{
			// With no message, the ticker is just the title, not title plus "\nnull".
			builder.setTicker(String.format("%s",title));	
		}

		builder.setSmallIcon(android.R.drawable.stat_notify_chat); 
		// FLAG_UPDATE_CURRENT swaps in the new intent's extras, so tapping opens the latest push's
		// data even though request code 0 is reused.
		builder.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		Bitmap icon = BitmapFactoryInstrumentation.decodeResource(ctx.getResources(), R.drawable.icon);
		builder.setLargeIcon(icon);

		builder.setAutoCancel(true);
		builder.setOngoing(false);
		// Unlike errors, every push alerts again even when it replaces a visible one.
		builder.setOnlyAlertOnce(false);
		notifMgr.notify(NOTIFICATION_ID, builder.getNotification());
	}

}
