// Stand-in for the Urban Airship SDK class com.urbanairship.AirshipConfigOptions (not served by any
// registry): the options read from assets/airshipconfig.properties.
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

    public boolean inProduction;

    /**
     * Reads assets/airshipconfig.properties; a missing file leaves the defaults.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        AirshipConfigOptions options = new AirshipConfigOptions();
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open("airshipconfig.properties");
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            android.util.Log.w("UAirship", "no airshipconfig.properties, using defaults");
        }
        options.inProduction = Boolean.parseBoolean(properties.getProperty("inProduction", "false").trim());
        return options;
    }
}
