package uk.co.priraro.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * A {@link ResultReceiver} to be used when you don't need to store a reference to the callback.
 * The callback will be delivered in the form of a sticky broadcast. This way the Activity does not
 * need to be present in order for the callback to be delivered. Once the broadcast is consumed,
 * make sure to call {@link Context#removeStickyBroadcast(android.content.Intent)}.
 */
public class ServiceCallResultReceiver extends ResultReceiver {

    public static final String RESULT_CODE = "result_code";
    public static final String RESULT_DATA = "result_data";

    private final String broadcastAction;
    private final Context context;

    public ServiceCallResultReceiver(Context context, String broadcastAction) {
        // A null Handler makes onReceiveResult run on the thread that calls send, or on a binder
        // thread when the sender is in another process.
        super(null);
        // The application context is kept so a waiting receiver does not hold an Activity alive.
        this.context = context.getApplicationContext();
        this.broadcastAction = broadcastAction;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        Intent callResult = new Intent(broadcastAction);
        callResult.putExtra(RESULT_CODE, resultCode);
        callResult.putExtra(RESULT_DATA, resultData);
        // Limits the sticky broadcast to receivers in the package named here.
        callResult.setPackage("uk.co.priraro");
        context.sendStickyBroadcast(callResult);
    }
}
