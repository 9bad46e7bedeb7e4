/*
 * Each method wraps its arguments in a request object and hands it to client.execute, which queues
 * it on the client and returns the pending status.
 */
package app.location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Runs the pending-intent update requests through the client.
 */
public final class LocationApiImpl implements com.google.android.gms.location.b_2 {

    /**
     * Removes the updates registered under callbackIntent.
     */
    @Override
    public final PendingResult<Status> a(GoogleApiClient client, PendingIntent callbackIntent) {
        return client.execute(new RemoveIntentUpdatesRequest(this, client, callbackIntent));
    }

    /**
     * Registers updates delivered to intent, with maxWaitTimeMillis passed along unchanged.
     */
    @Override
    public final PendingResult<Status> b(GoogleApiClient client, long maxWaitTimeMillis, PendingIntent intent) {
        return client.execute(new RequestIntentUpdatesRequest(this, client, maxWaitTimeMillis, intent));
    }
}
