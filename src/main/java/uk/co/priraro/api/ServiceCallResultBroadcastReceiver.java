package uk.co.priraro.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the sticky broadcast sent by {@link ServiceCallResultReceiver}, removes it so it is
 * delivered only once, and hands over the result code and data.
 */
public abstract class ServiceCallResultBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.removeStickyBroadcast(intent);
        onReceive(intent, intent.getIntExtra(ServiceCallResultReceiver.RESULT_CODE, 0),
                intent.getBundleExtra(ServiceCallResultReceiver.RESULT_DATA));
    }

    protected abstract void onReceive(Intent intent, int resultCode, Bundle resultData);
}
