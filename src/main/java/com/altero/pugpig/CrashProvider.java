package com.altero.pugpig;

/**
 * A crash reporting service, looked up by class name by AppDelegate.
 */
public interface CrashProvider
{
	boolean didCrashDuringPreviousExecution();

	void setCustomKey(String key, String value);
}
