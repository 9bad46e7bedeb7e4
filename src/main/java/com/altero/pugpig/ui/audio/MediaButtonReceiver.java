package com.altero.pugpig.ui.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Gets the media buttons (headset, Bluetooth) for the web audio player while
 * AudioMonitoringService has registered it, and passes each press to AudioWebHolder.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press sends a down and an up event; only the down one acts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                AudioWebHolder.togglePlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                AudioWebHolder.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                AudioWebHolder.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                AudioWebHolder.next();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                AudioWebHolder.prev();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                AudioWebHolder.stop();
                break;
        }
    }
}
