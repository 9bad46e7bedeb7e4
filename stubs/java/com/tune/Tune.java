// Stand-in for the Tune (TMC) SDK's Tune (com.tune, not served): one instance per process that keeps the
// user id and records each measured event in a list that tests read with getMeasuredEvents(). No network.
package com.tune;

import java.util.ArrayList;
import java.util.List;

public class Tune
{
	private static Tune instance;

	private String userId;
	private final List<TuneEvent> measuredEvents = new ArrayList<TuneEvent>();

	public static synchronized Tune getInstance()
	{
		if (instance == null) {
			instance = new Tune();
		}
		return instance;
	}

	public synchronized void setUserId(String userId)
	{
		this.userId = userId;
	}

	public synchronized String getUserId()
	{
		return userId;
	}

	public synchronized void measureEvent(TuneEvent event)
	{
		measuredEvents.add(event);
	}

	public synchronized List<TuneEvent> getMeasuredEvents()
	{
		return new ArrayList<TuneEvent>(measuredEvents);
	}
}
