package uk.co.priraro.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.priraro.service.AutoDownloadService;

/**
 * Wakes once a day on "uk.co.priraro.actions.ALARM_RECEIVER" and starts the automatic download of
 * the latest edition; AutoDownloadService itself checks whether automatic downloads are on.
 */
public class AlarmManagerReceiver extends BroadcastReceiver {

    public static final String ACTION = "uk.co.priraro.actions.ALARM_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AutoDownloadService.class));
    }

    /**
     * Sets (or replaces) the daily alarm, first due one day from now.
     */
    public static void setAlarmToDownloadLatestEditionAtASpecificTime(Context context) {
        Intent alarm = new Intent(ACTION).setClass(context, AlarmManagerReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pending);
    }
}
