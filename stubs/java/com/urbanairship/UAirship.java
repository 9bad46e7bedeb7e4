// Stand-in for the Urban Airship SDK class com.urbanairship.UAirship (not served by any registry):
// keeps the application and options of takeOff; works locally, no network.
package com.urbanairship;

import android.app.Application;

public class UAirship {

    private static UAirship shared;

    private final Application application;
    private final AirshipConfigOptions options;

    private UAirship(Application application, AirshipConfigOptions options) {
        this.application = application;
        this.options = options;
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship(application, options);
    }

    public static UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return shared;
    }

    public Application getApplicationContext() {
        return application;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }
}
