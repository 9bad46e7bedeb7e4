// Stand-in for the old Google Analytics for Android (v1/v2) GoogleAnalyticsTracker: while a session is
// open, page views are queued; dispatch() moves them to the list of sent hits that tests read with
// getDispatchedPageViews() (as "<account id> <page>"). No network.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private String accountId;
	private final List<String> pending = new ArrayList<String>();
	private final List<String> dispatched = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance()
	{
		return instance;
	}

	public synchronized void startNewSession(String accountId, Context context)
	{
		this.accountId = accountId;
	}

	public synchronized void trackPageView(String page)
	{
		if (accountId != null) {
			pending.add(accountId + " " + page);
		}
	}

	public synchronized boolean dispatch()
	{
		dispatched.addAll(pending);
		pending.clear();
		return true;
	}

	public synchronized void stopSession()
	{
		accountId = null;
	}

	public synchronized List<String> getDispatchedPageViews()
	{
		return new ArrayList<String>(dispatched);
	}
}
