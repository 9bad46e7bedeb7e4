/*
 * Provides property change observation: observers register for a key path on an object and are
 * told before and after the value changes. ObservationManager keeps one KeyDetails per key path;
 * each holds a reflective getter and two observer lists. The owner must call willChangeValueForKey
 * and then didChangeValueForKey. The first call captures the old value and notifies the prior
 * observers; the second reads the new value and notifies every observer through its
 * observeValueForKeyPath method. Observer lists are copied before any change made during a
 * notification loop, so loops are not disturbed.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public interface Observable
{
	String ChangeNewKey = "new";
	String ChangeOldKey = "old";
	String ChangeNotificationIsPriorKey = "notificationIsPrior";

	/**
	 * Bit flags that callers combine with OR; for example OptionOld | OptionPrior is 0x0A.
	 */
	int OptionNew     = 0x01;
	int OptionOld     = 0x02;
	int OptionInitial = 0x04;
	int OptionPrior   = 0x08;

	void addObserver(Object object, String keyPath, int options, Object context);
	void removeObserver(Object object, String keyPath);

	void didChangeValueForKey(String keyPath);
	void willChangeValueForKey(String keyPath);

	/**
	 * Holds the observation state for one observed object; the owner calls the will/did pair
	 * around each change.
	 */
	class ObservationManager
	{
		private Object object;
		private HashMap<String, KeyDetails> keys = new HashMap<String, KeyDetails>();

		public ObservationManager(Object _object)
		{
			object = _object;
		}

		public void addObserver(Object observer, String keyPath, int options, Object context)
		{
			// Entries are created on first use, so the getter for a key path is looked up once per
			// manager.
			if (!keys.containsKey(keyPath)) keys.put(keyPath, new KeyDetails(object, keyPath));

			keys.get(keyPath).addObserver(new Observer(observer, options, context));
		}

		public void didChangeValueForKey(String keyPath)
		{
			if (keys.containsKey(keyPath)) keys.get(keyPath).didChangeValue(keyPath, object);
		}

		public void removeObserver(Object observer, String keyPath)
		{
			// Needs an earlier addObserver for this key path, because the entry is used without a
			// containsKey check.
			keys.get(keyPath).removeObserver(observer);
		}

		public void willChangeValueForKey(String keyPath)
		{
			if (keys.containsKey(keyPath)) keys.get(keyPath).willChangeValue(keyPath, object);
		}

		private static class KeyDetails
		{
			private Method method;
			private ArrayList<Observer> preObservers = new ArrayList<Observer>();
			private ArrayList<Observer> postObservers = new ArrayList<Observer>();
			private boolean needOldValue = false;
			private boolean needNewValue = false;
			private Object oldValue;
			private int activePreObserversVersion;
			private int activePostObserversVersion;
			private int clonedPreObserversVersion;
			private int clonedPostObserversVersion;

			private KeyDetails(Object object, String keyPath)
			{
				// The getter is found by the key path's name and is called only when some observer
				// asked for the old or new value.
				method = Dispatch.method(object.getClass(), keyPath, null, false);
			}

			private void addObserver(Observer observer)
			{
				cloneObserversIfIterating();

				// Only observers with OptionPrior are notified before the change. Every observer
				// goes into the post list.
				if ((observer.options & Observable.OptionPrior) != 0)
				{
					preObservers.add(observer);
				}

				// Inserting at index 0 means the most recently added observer is notified first
				// after a change.
				postObservers.add(0, observer);

				// These flags only grow here; removeObserver recomputes them from the observers
				// that remain.
				needOldValue |= ((observer.options & Observable.OptionOld) != 0);
				needNewValue |= ((observer.options & Observable.OptionNew) != 0);
			}

			/**
			 * Same copy-on-write scheme as the notification table, kept separately for the pre and
			 * post lists because their loops can nest independently.
			 */
			private void cloneObserversIfIterating()
			{
				if (activePreObserversVersion != clonedPreObserversVersion)
				{
					//noinspection unchecked
					preObservers = (ArrayList<Observer>)preObservers.clone();
					clonedPreObserversVersion = activePreObserversVersion;
				}

				if (activePostObserversVersion != clonedPostObserversVersion)
				{
					//noinspection unchecked
					postObservers = (ArrayList<Observer>)postObservers.clone();
					clonedPostObserversVersion = activePostObserversVersion;
				}
			}

			private void didChangeValue(String keyPath, Object object)
			{
				// When no observer wants the new value, the getter is not called and observers
				// receive null.
				Object newValue = needNewValue ? getValue(object) : null;

				try
				{
					activePostObserversVersion += 1;

					for (Observer observer : postObservers)
					{
						observer.report(keyPath, object, false, oldValue, newValue);
					}
				}
				finally
				{
					if ((activePostObserversVersion -= 1) == 0) clonedPostObserversVersion = 0;
					// Clearing here means a didChangeValue without a preceding willChangeValue
					// delivers a null old value.
					oldValue = null;
				}
			}

			private Object getValue(Object object)
			{
				return Dispatch.invokeMethod(method, object);
			}

			private void removeObserver(Object observer)
			{
				boolean oldValue = false;
				boolean newValue = false;

				cloneObserversIfIterating();

				// Removes every registration of this observer, matched by identity. Decrementing i
				// after a removal re-checks the element that shifted into that slot.
				for (int i = 0; i < postObservers.size(); i += 1)
				{
					Observer o = postObservers.get(i);
					if (o.observer == observer)
					{
						postObservers.remove(i--);
						preObservers.remove(o);
					}
					else
					{
						oldValue |= (o.options & Observable.OptionOld) != 0;
						newValue |= (o.options & Observable.OptionNew) != 0;
					}
				}

				if (postObservers.size() == 0) newValue = false;

				needOldValue = oldValue;
				needNewValue = newValue;
			}

			private void willChangeValue(String keyPath, Object object)
			{
				// Kept until didChangeValue so post-change observers can receive the same old
				// value.
				oldValue = needOldValue ? getValue(object) : null;

				try
				{
					activePreObserversVersion += 1;

					for (Observer observer : preObservers)
					{
						observer.report(keyPath, object, true, oldValue, null);
					}
				}
				finally
				{
					if ((activePreObserversVersion -= 1) == 0) clonedPreObserversVersion = 0;
				}
			}
		}

		private static class Observer
		{
			/**
			 * Static cache shared by all managers, keyed by observer class, so each class's
			 * callback is looked up once.
			 */
			private static HashMap<Class, Method> cachedObserveMethods = new HashMap<Class, Method>();

			private Method method;
			private Object observer;
			private Object context;
			private int options;

			private Observer(Object observer, int options, Object context)
			{
				this.observer = observer;
				this.options = options;
				this.context = context;

				try
				{
					Class cls = observer.getClass();

					if ((method = cachedObserveMethods.get(cls)) == null)
					{
						// getMethod finds only public methods, including inherited ones. If the
						// callback is missing, the NoSuchMethodError is thrown from addObserver.
						method = cls.getMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class);
						method.setAccessible(true);
						cachedObserveMethods.put(cls, method);
					}
				}
				catch (NoSuchMethodException e)
				{
					throw new NoSuchMethodError(e.getMessage());
				}
			}

			private void report(String keyPath, Object object, boolean isPrior, Object oldValue, Object newValue)
			{
				// Post-change reports with options 0 pass null. Otherwise a dictionary is sent:
				// with OptionOld | OptionPrior, the prior call gets the old value plus
				// notificationIsPrior = true, and the post call gets only the old value.
				Dictionary params = (!isPrior && options == 0) ? null : new Dictionary();

				if (params != null)
				{
					if ((options & Observable.OptionOld) != 0) params.setObject(oldValue, Observable.ChangeOldKey);
					if ((!isPrior) && ((options & Observable.OptionNew) != 0)) params.setObject(newValue, Observable.ChangeNewKey);
					if (isPrior) params.setBool(true, Observable.ChangeNotificationIsPriorKey);
				}

				Dispatch.invokeMethod(method, observer, keyPath, object, params, context);
			}
		}
	}
}
