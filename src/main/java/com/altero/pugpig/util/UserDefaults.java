/*
 * Wraps the application's SharedPreferences. Each getter reads the raw stored object and converts
 * whatever type it finds, giving 0, false or null when the key is absent or cannot be converted.
 * Each setter opens its own editor and applies asynchronously; setObject picks a setter by runtime
 * type and stores dictionaries and ArrayLists as JSON text, which dictionaryForKey and
 * stringsForKey decode.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;

/**
 * Key-value settings kept in the Application's preferences ("Pugpig.Application"). Setters take
 * the value first and the key second. Lists and dictionaries are stored as JSON text. Changes
 * are visible at once; synchronize() waits until they are on disk.
 */
public class UserDefaults
{
	private final SharedPreferences preferences;

	public UserDefaults()
	{
		preferences = Application.preferences();
	}

	private Object value(String key)
	{
		// Reading through getAll instead of typed getters avoids a ClassCastException when a key
		// holds another type than the one asked for.
		return preferences.getAll().get(key);
	}

	public boolean keyExists(String key)
	{
		return preferences.contains(key);
	}

	public ArrayList<String> allKeys()
	{
		return new ArrayList<String>(preferences.getAll().keySet());
	}

	public String stringForKey(String key)
	{
		Object o = value(key);
		return o == null ? null : o.toString();
	}

	public boolean boolForKey(String key)
	{
		Object o = value(key);
		if (o instanceof Boolean) return (Boolean)o;
		// A stored number counts as true when non-zero; a string only when it reads "true",
		// ignoring case.
		if (o instanceof Number) return ((Number)o).intValue() != 0;
		return o != null && Boolean.parseBoolean(o.toString());
	}

	public int integerForKey(String key)
	{
		Object o = value(key);
		if (o instanceof Number) return ((Number)o).intValue();
		// A string is read by its leading integer, so "42px" gives 42.
		return o instanceof String ? StringUtils.stringIntegerValue((String)o) : 0;
	}

	public long longForKey(String key)
	{
		Object o = value(key);
		if (o instanceof Number) return ((Number)o).longValue();
		if (o instanceof String)
		{
			// Here the whole trimmed string must be a long, so "42px" gives 0, unlike
			// integerForKey.
			try { return Long.parseLong(((String)o).trim()); } catch (NumberFormatException e) { return 0; }
		}
		return 0;
	}

	public float floatForKey(String key)
	{
		Object o = value(key);
		if (o instanceof Number) return ((Number)o).floatValue();
		return o instanceof String ? StringUtils.stringFloatValue((String)o) : 0;
	}

	public Dictionary dictionaryForKey(String key)
	{
		Object o = value(key);
		return o instanceof String ? PPJSONSerialization.deserializeDictionary((String)o) : null;
	}

	public ArrayList<String> stringsForKey(String key)
	{
		Object o = value(key);
		if (!(o instanceof String)) return null;
		ArrayList list = PPJSONSerialization.deserializeArrayList((String)o);
		if (list == null) return null;
		ArrayList<String> strings = new ArrayList<String>();
		// Items that are not strings are kept as their toString text.
		for (Object item : list) strings.add(item == null ? null : item.toString());
		return strings;
	}

	public void setBool(boolean value, String key)
	{
		preferences.edit().putBoolean(key, value).apply();
	}

	public void setInteger(int value, String key)
	{
		preferences.edit().putInt(key, value).apply();
	}

	public void setLong(long value, String key)
	{
		preferences.edit().putLong(key, value).apply();
	}

	public void setFloat(float value, String key)
	{
		preferences.edit().putFloat(key, value).apply();
	}

	/**
	 * A null value removes the key.
	 */
	public void setObject(Object value, String key)
	{
		// Types without their own setter, such as Double, are stored as their string text, which
		// floatForKey can still parse back.
		if (value == null) remove(key);
		else if (value instanceof Boolean) setBool((Boolean)value, key);
		else if (value instanceof Integer) setInteger((Integer)value, key);
		else if (value instanceof Long) setLong((Long)value, key);
		else if (value instanceof Float) setFloat((Float)value, key);
		else if (value instanceof Dictionary || value instanceof ArrayList) preferences.edit().putString(key, PPJSONSerialization.serialize(value)).apply();
		else preferences.edit().putString(key, value.toString()).apply();
	}

	public void remove(String key)
	{
		preferences.edit().remove(key).apply();
	}

	/**
	 * Blocks until all earlier changes have been written.
	 */
	public boolean synchronize()
	{
		// Returns commit's result, false when the write to disk fails.
		return preferences.edit().commit();
	}
}
