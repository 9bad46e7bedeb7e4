/*
 * Delivers named notifications to observers registered by object, method name, notification name
 * and optional sender, calling the method through reflection. Registrations live in one static
 * table that postNotification iterates. Observers may be added or removed while a post is running,
 * even inside a handler. In that case the table is copied first, so the running loop keeps its own
 * list.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NotificationCenter
{
	private static ArrayList<DispatchEntry> dispatchTable = new ArrayList<DispatchEntry>();
	/**
	 * Counts how many posts are currently iterating, nested posts included; zero means no loop is
	 * running.
	 */
	private static int activeTableVersion;
	/**
	 * Depth at which the table was last copied; a mutation at that same depth edits the copy,
	 * which no running loop sees.
	 */
	private static int clonedTableVersion;

	public static void addObserver(final Object observer, String method, String name, Object sender)
	{
		// The method is looked up at registration time, not at each post.
		Method m = Dispatch.method(observer.getClass(), method, Notification.class, true);

		cloneTableIfIterating();
		dispatchTable.add(new DispatchEntry(observer, m, name, sender));
	}

	private static void cloneTableIfIterating()
	{
		// Example: a handler running at depth 1 adds two observers. The first add sees 1 != 0,
		// copies the table and records 1. The second add edits that copy directly, while the outer
		// loop keeps iterating the original table.
		if (activeTableVersion != clonedTableVersion)
		{
			//noinspection unchecked
			dispatchTable = (ArrayList<DispatchEntry>)dispatchTable.clone();
			clonedTableVersion = activeTableVersion;
		}
	}

	public static void postNotification(String name, Object sender)
	{
		postNotification(name, sender, null);
	}

	public static void removeObserver(Object observer, String name, Object sender)
	{
		cloneTableIfIterating();

		// Walking backwards means a removal never shifts an index still to be visited. A null name
		// or sender removes entries with any value.
		for (int i = dispatchTable.size(); i > 0; i -= 1)
		{
			if (dispatchTable.get(i - 1).matches(observer, name, sender)) dispatchTable.remove(i - 1);
		}
	}

	public static void postNotification(String name, Object sender, Dictionary userinfo)
	{
		Notification notification = new Notification(name, sender, userinfo);

		try
		{
			activeTableVersion += 1;

			for (DispatchEntry entry: dispatchTable)
			{
				if (entry.matches(notification)) entry.invoke(notification);
			}
		}
		finally
		{
			// When the outermost post finishes, the counters return to zero, so later mutations
			// edit the table in place.
			if ((activeTableVersion -= 1) == 0) clonedTableVersion = 0;
		}
	}

	private static class DispatchEntry
	{
		private String name;
		private Object observer;
		private Object sender;
		private Method method;

		private DispatchEntry(Object observer, Method method, String name, Object sender)
		{
			this.observer = observer;
			this.method   = method;
			this.name     = name;
			this.sender   = sender;
		}

		private void invoke(Notification notification)
		{
			// Method may or may not have a Notification argument.

			if (method.getParameterTypes().length == 0)
			{
				Dispatch.invokeMethod(method, observer);
			}
			else
			{
				Dispatch.invokeMethod(method, observer, notification);
			}
		}

		/**
		 * A null name or sender in the entry matches any notification. Senders are compared by
		 * identity, not equals.
		 */
		private boolean matches(Notification notification)
		{
			if (name != null && !name.equals(notification.name()))
				return false;
			else
				return sender == null || sender == notification.object();
		}

		/**
		 * The observer is compared by identity. Null arguments act as wildcards, so
		 * removeObserver(o, null, null) drops every entry for o.
		 */
		private boolean matches(Object o, String name, Object sender)
		{
			if (this.observer != o)
				return false;
			else if (name != null && !name.equals(this.name))
				return false;
			else
				return sender == null || sender == this.sender;
		}
	}
}
