/*
 * Wraps a HashMap of property-list values with typed getters that convert between stored kinds, so
 * numbers, booleans and strings can be read interchangeably. writeToFile serializes the whole tree
 * recursively to XML and writes it atomically through DataUtils; reading goes through PropertyList
 * and keeps the result only when its root is a dictionary. Equality and hash code follow the map's
 * contents.
 */
package com.altero.pugpig.util;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A string-keyed map of plist/JSON values (String, Boolean, Integer, Float, Long, ArrayList,
 * Dictionary, byte[]). A null value removes the key. Stored on disk as an XML property list.
 */
public class Dictionary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> map = new HashMap<String, Object>();

	public Dictionary()
	{
	}

	/**
	 * Takes value, key, value, key, ...; pairs with a null value or key are skipped.
	 */
	public static Dictionary withObjectsAndKeys(Object ... objectsAndKeys)
	{
		Dictionary d = new Dictionary();
		// i + 1 < length drops a trailing value with no key; with three arguments only the first
		// pair is read.
		for (int i = 0; i + 1 < objectsAndKeys.length; i += 2)
		{
			// Keys are converted with toString, so non-string keys are accepted.
			if (objectsAndKeys[i + 1] != null) d.setObject(objectsAndKeys[i], objectsAndKeys[i + 1].toString());
		}
		return d;
	}

	public static Dictionary withObject(Object value, String key)
	{
		Dictionary d = new Dictionary();
		d.setObject(value, key);
		return d;
	}

	/**
	 * Reads a property list; null when it cannot be read or its root is not a dictionary.
	 */
	public static Dictionary withContentsOfURL(URL url)
	{
		if (url == null) return null;
		Object o = PropertyList.withContentsOfURL(url);
		return o instanceof Dictionary ? (Dictionary)o : null;
	}

	public static Dictionary withContentsOfFile(String path)
	{
		// Paths under the bundle path skip the file-existence check; other paths must exist.
		if (path == null || !(path.startsWith(FileManager.bundlePath()) || FileManager.isFileAtPath(path))) return null;
		return withContentsOfURL(URLUtils.fileURLWithPath(path));
	}

	public boolean writeToFile(String path)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
		appendPlist(sb, this);
		sb.append("</plist>\n");
		return DataUtils.writeToFile(StringUtils.stringDataUsingEncoding(sb.toString(), "UTF-8"), path);
	}

	private static void appendPlist(StringBuilder sb, Object o)
	{
		if (o instanceof Dictionary)
		{
			sb.append("<dict>\n");
			// HashMap order, so key order in the written file is not stable between runs.
			for (Map.Entry<String, Object> e : ((Dictionary)o).map.entrySet())
			{
				sb.append("<key>").append(escape(e.getKey())).append("</key>\n");
				appendPlist(sb, e.getValue());
			}
			sb.append("</dict>\n");
		}
		else if (o instanceof ArrayList)
		{
			sb.append("<array>\n");
			for (Object item : (ArrayList)o) appendPlist(sb, item);
			sb.append("</array>\n");
		}
		else if (o instanceof Boolean)
			sb.append((Boolean)o ? "<true/>\n" : "<false/>\n");
		else if ((o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) && ((Number)o).longValue() == ((Number)o).intValue())
			sb.append("<integer>").append(o).append("</integer>\n");
		else if (o instanceof Number)
			sb.append("<real>").append(o).append("</real>\n");
		else if (o instanceof byte[])
			sb.append("<data>").append(android.util.Base64.encodeToString((byte[])o, android.util.Base64.NO_WRAP)).append("</data>\n");
		else
			sb.append("<string>").append(escape(String.valueOf(o))).append("</string>\n");
	}

	private static String escape(String s)
	{
		// & is replaced first so the entities added afterwards are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public Object objectForKey(String key)
	{
		return key == null ? null : map.get(key);
	}

	public Object objectForCaseInsensitiveStringKey(String key)
	{
		Object o = objectForKey(key);
		if (o == null && key != null)
		{
			// Linear scan only after an exact miss; if several keys differ only by case, the first
			// in HashMap order wins.
			for (Map.Entry<String, Object> e : map.entrySet())
			{
				if (key.equalsIgnoreCase(e.getKey())) return e.getValue();
			}
		}
		return o;
	}

	public void setObject(Object value, String key)
	{
		if (key == null) return;
		if (value == null) map.remove(key);
		else map.put(key, value);
	}

	public void removeObjectForKey(String key)
	{
		map.remove(key);
	}

	public void addEntriesFromDictionary(Dictionary other)
	{
		if (other != null) map.putAll(other.map);
	}

	public ArrayList<String> allKeys()
	{
		return new ArrayList<String>(map.keySet());
	}

	public int count()
	{
		return map.size();
	}

	/**
	 * The backing map itself: changes through it change the dictionary.
	 */
	public HashMap<String, Object> map()
	{
		return map;
	}

	public String stringForKey(String key)
	{
		Object o = objectForKey(key);
		return o == null ? null : o.toString();
	}

	public boolean boolForKey(String key)
	{
		Object o = objectForKey(key);
		if (o instanceof Boolean) return (Boolean)o;
		if (o instanceof Number) return ((Number)o).intValue() != 0;
		// Strings count as true for "true" or "yes" in any case, or when they parse to a non-zero
		// integer.
		return o != null && (o.toString().equalsIgnoreCase("true") || o.toString().equalsIgnoreCase("yes") || StringUtils.stringIntegerValue(o.toString()) != 0);
	}

	public int integerForKey(String key)
	{
		Object o = objectForKey(key);
		if (o instanceof Number) return ((Number)o).intValue();
		if (o instanceof Boolean) return (Boolean)o ? 1 : 0;
		// A missing key and a stored 0 both give 0.
		return o == null ? 0 : StringUtils.stringIntegerValue(o.toString());
	}

	public float floatForKey(String key)
	{
		Object o = objectForKey(key);
		if (o instanceof Number) return ((Number)o).floatValue();
		return o == null ? 0 : StringUtils.stringFloatValue(o.toString());
	}

	public void setBool(boolean value, String key)
	{
		setObject(value, key);
	}

	public void setInteger(int value, String key)
	{
		setObject(value, key);
	}

	public void setFloat(float value, String key)
	{
		setObject(value, key);
	}

	public void setString(String value, String key)
	{
		setObject(value, key);
	}

	/**
	 * URLs are kept as strings so that the dictionary stays a valid property list.
	 */
	public void setURLString(URL url, String key)
	{
		setObject(url == null ? null : url.toString(), key);
	}

	public URL URLStringForKey(String key)
	{
		Object o = objectForKey(key);
		// A stored URL object is returned as is, although setURLString only ever stores strings.
		if (o instanceof URL) return (URL)o;
		return o == null ? null : URLUtils.URLWithString(o.toString());
	}

	@Override
	public boolean equals(Object o)
	{
		// Nested Dictionaries compare by content, but byte[] values compare by reference, as Java
		// arrays do.
		return o instanceof Dictionary && map.equals(((Dictionary)o).map);
	}

	@Override
	public int hashCode()
	{
		return map.hashCode();
	}

	@Override
	public String toString()
	{
		return map.toString();
	}
}
