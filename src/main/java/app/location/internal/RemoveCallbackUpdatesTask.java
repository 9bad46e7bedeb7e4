/*
 * An API task that, once the client is connected, asks the LocationServiceClient to stop updates
 * for the stored callback, passing itself so the service can report the resulting status.
 */
package app.location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.x1;

final class RemoveCallbackUpdatesTask extends LocationApiTask {
    final x1 callback;

    RemoveCallbackUpdatesTask(LocationApiBase api, GoogleApiClient client, x1 callback) {
        super(client);
        this.callback = callback;
    }

    /**
     * The cast assumes the connected client is a LocationServiceClient; any other client type
     * throws ClassCastException.
     */
    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((LocationServiceClient) client).removeCallbackUpdates(this.callback, this);
    }
}
