/*
 * Service that watches audio output changes, pausing playback through AudioWebHolder when
 * headphones are unplugged or audio is about to become noisy. onCreate registers the media button
 * receiver, the headset receiver and, on Android 8.0 and later, a receiver for notification
 * actions; clean undoes these and hides the notification, running both on destroy and when the
 * task is removed.
 */
package com.altero.pugpig.ui.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import androidx.annotation.Nullable;
import android.util.Log;

public class AudioMonitoringService extends Service {

    public static final String TAG = "AudioMonitor";
    private AudioManager audioManager;
    private HeadsetReceiver headsetReceiver;
    private ComponentName mediaButtonResponder;

    /**
     * On the pause action the service leaves foreground state but keeps its notification, since
     * stopForeground(false) does not remove it.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("uk.co.priraro.audio.ACTION_PAUSE".equals(intent.getAction())) {
                stopForeground(false);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 each start command puts the service in the foreground with the
            // current audio notification.
            startForeground(AudioNotificationManager.AudioNotification.ID, AudioNotificationManager.getCurrentNotification());
        }

        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonResponder = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // Registered by component name so media button presses go to MediaButtonReceiver.
        audioManager.registerMediaButtonEventReceiver(mediaButtonResponder);

        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headsetReceiver, filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(actionReceiver, AudioNotificationManager.getActionsIntentFilter());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clean();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        clean();
    }

    /**
     * Can run twice, from onTaskRemoved then onDestroy; a second unregister throws
     * IllegalArgumentException, which is caught and logged.
     */
    private void clean() {
        AudioNotificationManager.hide();
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonResponder);
        try {
            unregisterReceiver(headsetReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unregisterReceiver(actionReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Could not unregister receiver");
        }
    }


    public class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                AudioWebHolder.pause();
            } else if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {

                // state is 0 for unplugged and 1 for plugged; -1 means the extra was missing and
                // falls to the unknown branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset unplugged");
                        AudioWebHolder.pause();
                        break;
                    case 1:
                        Log.d(TAG, "Headset plugged in");
                        break;
                    default:
                        Log.d(TAG, "Headset state unknown");
                }
            }
        }
    }
}
