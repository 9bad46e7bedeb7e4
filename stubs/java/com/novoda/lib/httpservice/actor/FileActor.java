// Stand-in for novoda's httpservice library class com.novoda.lib.httpservice.actor.FileActor
// (public library, not served by any registry): the filter for the failure broadcasts of file
// downloads, which com.priraro.httpservice.HttpService sends with the request's data.
package com.novoda.lib.httpservice.actor;

import android.content.IntentFilter;

public class FileActor extends Actor {

    public static final IntentFilter DOWNLOAD_FAILED_FILTER = new IntentFilter("com.novoda.lib.httpservice.action.DOWNLOAD_FAILED");

    static {
        DOWNLOAD_FAILED_FILTER.addDataScheme("http");
        DOWNLOAD_FAILED_FILTER.addDataScheme("https");
    }
}
