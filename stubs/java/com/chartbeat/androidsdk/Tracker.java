// Stand-in for Chartbeat's Android SDK tracker (com.chartbeat.androidsdk, not served): after setupTracker,
// each trackView records a view (id, title, then the authors/sections set for it and the count of user
// interactions while it is current) in a list that tests read with getViews(). No network.
package com.chartbeat.androidsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker
{
	public static boolean DEBUG_MODE;

	private static String accountId;
	private static String domain;
	private static final List<Map<String, String>> views = new ArrayList<Map<String, String>>();

	private Tracker()
	{
	}

	public static synchronized void setupTracker(String accountId, String domain, Context context)
	{
		Tracker.accountId = accountId;
		Tracker.domain = domain;
	}

	public static synchronized void trackView(Context context, String viewId, String title)
	{
		if (accountId == null) {
			return;
		}
		Map<String, String> view = new HashMap<String, String>();
		view.put("account", accountId);
		view.put("domain", domain);
		view.put("viewId", viewId);
		view.put("title", title);
		view.put("interactions", "0");
		views.add(view);
	}

	public static synchronized void setAuthors(String authors)
	{
		putOnCurrentView("authors", authors);
	}

	public static synchronized void setSections(String sections)
	{
		putOnCurrentView("sections", sections);
	}

	public static synchronized void userInteracted()
	{
		Map<String, String> view = currentView();
		if (view != null) {
			view.put("interactions", String.valueOf(Integer.parseInt(view.get("interactions")) + 1));
		}
	}

	public static synchronized List<Map<String, String>> getViews()
	{
		return new ArrayList<Map<String, String>>(views);
	}

	private static Map<String, String> currentView()
	{
		return views.isEmpty() ? null : views.get(views.size() - 1);
	}

	private static void putOnCurrentView(String key, String value)
	{
		Map<String, String> view = currentView();
		if (view != null) {
			view.put(key, value);
		}
	}
}
