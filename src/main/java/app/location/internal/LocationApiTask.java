package app.location.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Base for API calls whose failed result is the failure status itself.
 */
abstract class LocationApiTask extends com.google.android.gms.location.p1 {
    public LocationApiTask(GoogleApiClient client) {
        super(client);
    }

    /**
     * Status implements Result, so a failure is reported as the bare Status with no other payload.
     */
    @Override
    public final Result createFailedResult(Status status) {
        return status;
    }
}
