/*
 * Adapts a LocationClient to ServiceProvider by returning its bound service cast to
 * LocationService; the DeadObjectException named in getService passes straight through to the
 * caller.
 */
package app.location.internal;

import android.os.DeadObjectException;

/**
 * Hands out the bound service of a {@link LocationClient}.
 */
final class LocationServiceGetter implements ServiceProvider<LocationService> {

    final LocationClient locationClient;

    /**
     * If the bound service is not a LocationService, the cast throws ClassCastException.
     */
    @Override
    public final LocationService getService() throws DeadObjectException {
        return (LocationService) locationClient.getService();
    }

    LocationServiceGetter(LocationClient client) {
        locationClient = client;
    }
}
