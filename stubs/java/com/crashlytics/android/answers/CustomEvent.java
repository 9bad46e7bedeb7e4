// Stand-in for Crashlytics Answers' CustomEvent: a named event with string attributes.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent>
{
	public CustomEvent(String eventName)
	{
		super(eventName);
	}

	public CustomEvent putCustomAttribute(String key, String value)
	{
		return put(key, value);
	}
}
