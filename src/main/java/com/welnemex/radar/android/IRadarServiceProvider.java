/*
 * Contract for running one radar session from its config, service handle and report sink, passing
 * the user agent, advertised client IP headers and a SessionListener; it returns nothing.
 */
package com.welnemex.radar.android;

import com.welnemex.radar.java.RadarConfig;
import com.welnemex.radar.java.ReportSink;
import com.welnemex.radar.java.ServiceHandle;
import com.welnemex.radar.java.SessionListener;

import java.util.Map;

public interface IRadarServiceProvider {
    void doRadarSession(
        RadarConfig radarConfig,
        ServiceHandle serviceHandle,
        ReportSink reportSink,
        String userAgent,
        Map<String, String> advertisedClientIpHeaders,
        SessionListener listener
    );
}
