// Stand-in for Google Analytics v4's GoogleAnalytics (play-services-analytics; its -impl part is not served):
// one instance per process that makes trackers and holds the app-wide opt-out and dispatch period. No network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	private boolean appOptOut;
	private int localDispatchPeriod = -1;

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId)
	{
		return new Tracker(this, trackingId);
	}

	/** Seconds between dispatches of the hits kept by the trackers; a negative value keeps the default. */
	public void setLocalDispatchPeriod(int seconds)
	{
		localDispatchPeriod = seconds;
	}

	public int getLocalDispatchPeriod()
	{
		return localDispatchPeriod;
	}

	/** While opted out, trackers keep no hits. */
	public void setAppOptOut(boolean optOut)
	{
		appOptOut = optOut;
	}

	public boolean getAppOptOut()
	{
		return appOptOut;
	}
}
