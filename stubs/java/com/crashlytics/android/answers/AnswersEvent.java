// Stand-in for the base of Crashlytics Answers events: an event name with its attributes.
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent>
{
	private final String name;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	AnswersEvent(String name)
	{
		this.name = name;
	}

	T put(String key, Object value)
	{
		attributes.put(key, value);
		return (T) this;
	}

	public String getName()
	{
		return name;
	}

	public Map<String, Object> getAttributes()
	{
		return new HashMap<String, Object>(attributes);
	}
}
