/*
 * Gives a process-wide singleton that forwards ad resume and ad exit events to the analytics
 * implementation. It looks through ExtendedAnalyticsProvider.providers() for the first
 * OmnitureAnalyticsImpl and caches it. If no such provider is registered, both event methods do
 * nothing, and the search runs again on each later call.
 */
package com.altero.pugpig.net.analytics;

import java.util.Iterator;

/**
 * OmnitureAnalyticsProvider provide an access to OmnitureAnalytics from every layer of the application
 * without need to implement/use the entire ExtendedAnalytics interface
 */
public class OmnitureAnalyticsProvider {
    private OmnitureAnalyticsImpl omnitureAnalytics = null;

    /**
     * Returns the global OmnitureAnalyticsProvider provider instance
     */
    public static OmnitureAnalyticsProvider get() {
        return InstanceHolder.instance;
    }

    /**
     * Returns null when no registered provider is an OmnitureAnalyticsImpl. The loop stops at the
     * first match, so later matching providers are ignored.
     */
    private OmnitureAnalyticsImpl getImpl() {
        if (omnitureAnalytics == null) {
            for (ExtendedAnalytics extendedAnalytics : ExtendedAnalyticsProvider.providers()) {
                if (extendedAnalytics instanceof OmnitureAnalyticsImpl) {
                    omnitureAnalytics = (OmnitureAnalyticsImpl) extendedAnalytics;
                    break;
                }
            }
        }

        return omnitureAnalytics;
    }

    public void eventAdExit(String AdTitle, String EntryPoint, boolean eventNo, String checkPopover) {
        // getImpl() is called twice here; after the first successful lookup both calls return the
        // cached field.
        if (getImpl() != null) {
            getImpl().eventAdExit(AdTitle, EntryPoint, eventNo, checkPopover);
        }
    }

    public void eventAdResume(String AdTitle, String EntryPoint, boolean eventNo, String checkPopover) {
        if (getImpl() != null) {
            getImpl().eventAdResume(AdTitle, EntryPoint, eventNo, checkPopover);
        }
    }

    /**
     * The holder class creates the instance the first time get() touches it, and JVM class
     * initialisation makes that creation happen only once.
     */
    private static class InstanceHolder {
        public static final OmnitureAnalyticsProvider instance = new OmnitureAnalyticsProvider();
    }
}
