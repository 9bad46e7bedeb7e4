// Stand-in for Google Analytics v4's Tracker: keeps the tracker-wide fields set on it and records every hit
// sent (those fields merged with the hit's own) in a list that tests read with getHits(). No network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
	private final GoogleAnalytics analytics;
	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(GoogleAnalytics analytics, String trackingId)
	{
		this.analytics = analytics;
		fields.put("&tid", trackingId);
	}

	/** Sets a field sent with every later hit; a null value removes it. */
	public void set(String key, String value)
	{
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	public String get(String key)
	{
		return fields.get(key);
	}

	public void setScreenName(String screenName)
	{
		set("&cd", screenName);
	}

	public void setAppName(String appName)
	{
		set("&an", appName);
	}

	public void setAppVersion(String appVersion)
	{
		set("&av", appVersion);
	}

	public void setAnonymizeIp(boolean anonymize)
	{
		set("&aip", anonymize ? "1" : null);
	}

	public void enableAdvertisingIdCollection(boolean enabled)
	{
		set("&ate", enabled ? "1" : null);
	}

	public void send(Map<String, String> params)
	{
		if (analytics.getAppOptOut()) {
			return;
		}
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		synchronized (hits) {
			hits.add(hit);
		}
	}

	public List<Map<String, String>> getHits()
	{
		synchronized (hits) {
			return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
		}
	}
}
