// Stand-in for Crashlytics Answers (com.crashlytics.android.answers, Fabric, not served): one instance per
// process that records each logged event in a list that tests read with getLoggedEvents(). No network.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers
{
	private static Answers instance;

	private final List<AnswersEvent> loggedEvents = new ArrayList<AnswersEvent>();

	public static synchronized Answers getInstance()
	{
		if (instance == null) {
			instance = new Answers();
		}
		return instance;
	}

	private synchronized void log(AnswersEvent event)
	{
		loggedEvents.add(event);
	}

	public void logLogin(LoginEvent event)
	{
		log(event);
	}

	public void logPurchase(PurchaseEvent event)
	{
		log(event);
	}

	public void logSearch(SearchEvent event)
	{
		log(event);
	}

	public void logCustom(CustomEvent event)
	{
		log(event);
	}

	public void logContentView(ContentViewEvent event)
	{
		log(event);
	}

	public synchronized List<AnswersEvent> getLoggedEvents()
	{
		return new ArrayList<AnswersEvent>(loggedEvents);
	}
}
