// Stand-in for Google Analytics v4's ExceptionReporter: an uncaught-exception handler that records an
// exception hit on the tracker, then hands the exception to the handler that was in place before.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler
{
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler originalHandler;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context)
	{
		this.tracker = tracker;
		this.originalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "exception");
		hit.put("&exd", thread.getName() + ": " + throwable);
		hit.put("&exf", "1");
		tracker.send(hit);
		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, throwable);
		}
	}
}
