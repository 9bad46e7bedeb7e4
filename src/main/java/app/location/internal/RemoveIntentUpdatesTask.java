/*
 * An API task that removes location updates for a stored listener and pending intent. When run, it
 * forwards both to the LocationServiceClient together with itself, so a failure surfaces as the
 * status from LocationApiTask.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class RemoveIntentUpdatesTask extends LocationApiTask  {
    final com.google.android.gms.location.p listener;
    final PendingIntent intent;

    RemoveIntentUpdatesTask(LocationApiBase api, GoogleApiClient client, com.google.android.gms.location.p listener, PendingIntent pi) {
        super(client);
        this.listener = listener;
        this.intent = pi;
    }

    /**
     * Both stored values are passed as given, with no null checks in this method.
     */
    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((LocationServiceClient) client).removeIntentUpdates(this.listener, this.intent, this);
    }
}
