// Stand-in for Adobe's ADMS (Omniture) measurement SDK class
// com.adobe.adms.measurement.ADMS_Measurement (not served by any registry): keeps the variables
// of a hit and records each tracked hit in the list "hits" (and the log when debug logging is
// on) instead of sending it. No network.
package com.adobe.adms.measurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ADMS_Measurement {

    private static ADMS_Measurement shared;

    /** The hits tracked so far, oldest first, for tests to read. */
    public final List<String> hits = new ArrayList<String>();

    private Context context;
    private boolean debugLogging;
    private boolean offlineTracking;
    private int sessionTimeout;
    private String reportSuiteIds;
    private String trackingServer;
    private String channel;
    private String events;
    private String appState;
    private final Map<Integer, String> props = new HashMap<Integer, String>();
    private boolean inActivity;

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        sharedInstance().context = context.getApplicationContext();
        return shared;
    }

    public static synchronized ADMS_Measurement sharedInstance() {
        if (shared == null) {
            shared = new ADMS_Measurement();
        }
        return shared;
    }

    public void setDebugLogging(boolean on) { debugLogging = on; }
    public void setLifecycleSessionTimeout(int seconds) { sessionTimeout = seconds; }
    public void setOfflineTrackingEnabled(boolean on) { offlineTracking = on; }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        this.reportSuiteIds = reportSuiteIds;
        this.trackingServer = trackingServer;
    }

    public void setChannel(String channel) { this.channel = channel; }
    public void setEvents(String events) { this.events = events; }
    public void setAppState(String appState) { this.appState = appState; }
    public void setProp(int id, String value) { props.put(id, value); }

    public void clearVars() {
        channel = null;
        events = null;
        appState = null;
        props.clear();
    }

    public void startActivity(Context context) { inActivity = true; }
    public void stopActivity() { inActivity = false; }

    /** A page view. */
    public void trackAppState(String state, Map<String, Object> contextData) {
        record("state=" + state, contextData);
    }

    /** Custom events. */
    public void trackEvents(String eventNames, Map<String, Object> contextData) {
        record("events=" + eventNames, contextData);
    }

    private synchronized void record(String what, Map<String, Object> contextData) {
        String hit = "rsid=" + reportSuiteIds + " server=" + trackingServer + " " + what + " appState=" + appState
                + " channel=" + channel + " events=" + events + " props=" + props + " data=" + contextData
                + " inSession=" + inActivity + " offline=" + offlineTracking + " timeout=" + sessionTimeout;
        hits.add(hit);
        if (debugLogging) Log.d("ADMS_Measurement", hit);
    }

    /** A visitor id made on first use and kept in the shared preferences. */
    public String getVisitorID() {
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences("adms_measurement", Context.MODE_PRIVATE);
        String id = prefs.getString("visitor_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("visitor_id", id).commit();
        }
        return id;
    }
}
