// Stand-in for novoda's httpservice library class com.novoda.lib.httpservice.utils.DebugLogConfig
// (public library, not served by any registry): switches the library's verbose logging on.
package com.novoda.lib.httpservice.utils;

public class DebugLogConfig {

    static boolean enabled;

    public static void enable() {
        enabled = true;
    }
}
