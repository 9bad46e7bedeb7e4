/*
 * Base receiver for the audio widget's outgoing "update" broadcasts: it reads the "type" extra set
 * by AudioPlayerWidget and calls the matching one of four abstract handlers. A null intent, a
 * missing extra or any other value, such as "status", leads to no call.
 */
package uk.co.priraro.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class WidgetRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String type = intent.getStringExtra(AudioPlayerWidget.UPDATE_REQUEST_EXTRA);
            if (AudioPlayerWidget.PLAY_ACTION.equals(type)) {
                onPlay(context);
            } else if (AudioPlayerWidget.PAUSE_ACTION.equals(type)) {
                onPause(context);
            } else if (AudioPlayerWidget.NEXT_ACTION.equals(type)) {
                onNext(context);
            } else if (AudioPlayerWidget.PREVIOUS_ACTION.equals(type)) {
                onPrevious(context);
            }
        }
    }

    protected abstract void onNext(Context context);

    protected abstract void onPause(Context context);

    protected abstract void onPlay(Context context);

    protected abstract void onPrevious(Context context);
}
