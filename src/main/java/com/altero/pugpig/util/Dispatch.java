/*
 * Performs methods by name through reflection on Android Handlers. A method name and argument
 * class are resolved to a Method by walking up the class hierarchy; method(cls, sel, type,
 * optionalArgument) caches what it finds. The Method is then wrapped in an Invocation whose
 * runnable is posted to a Handler. Pending invocations are kept in the shared invocations list so
 * they can be cancelled by target, or by target, method name and argument, and each one removes
 * itself after it runs. Queues come from a lazily created main Handler, one Handler per Looper
 * thread, and one shared background HandlerThread.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;

public class Dispatch {
    /**
     * Guarded by synchronizing on the list itself; shared by all threads and queues.
     */
    private static final ArrayList<Invocation> invocations = new ArrayList<Invocation>();
    /**
     * Keyed by class name, selector, argument type name ("#" for none) and flag. It is cleared
     * entirely once it exceeds 256 entries.
     */
    private static HashMap<String,Method> cachedMethods = new HashMap<String, Method>();

    private static Handler	mainQueue = null;
    private static final Object mainQueueLock = new Object();
    private static Handler	globalQueue = null;
    private static final Object globalQueueLock = new Object();
    private static final ThreadLocal<Handler> threadQueues = new ThreadLocal<Handler>();

    /**
     * Iterates over a snapshot because Invocations remove themselves from the list when they run.
     * Targets are matched by identity, not equals. Callbacks are removed only from the calling
     * thread's current queue, so a runnable posted to another queue still runs, but its list entry
     * is dropped.
     */
    public static void cancelPreviousPerformRequest(final Object target) {
        final Handler handler = currentQueue();
        @SuppressWarnings("unchecked")
        final ArrayList<Invocation> copy;
        synchronized (invocations) {
            copy = (ArrayList<Invocation>) invocations.clone();
        }
        for (int i = 0; i < copy.size(); i++) {
            final Invocation	invocation = copy.get(i);
            if (invocation.target == target) {
                synchronized (invocations) {
                    handler.removeCallbacks(invocation.runnable);
                    invocations.remove(invocation);
                }
            }
        }
    }

    /**
     * Also requires the same method name and the same argument object by identity; for example, a
     * run scheduled with an equal but distinct String argument is not cancelled.
     */
    public static void cancelPreviousPerformRequestsWithSelector(final Object target, final String selector, final Object object) {
        final Handler handler = currentQueue();
        @SuppressWarnings("unchecked")
        final ArrayList<Invocation> copy;
        synchronized (invocations) {
            copy = (ArrayList<Invocation>) invocations.clone();
        }
        for (int i = 0; i < copy.size(); i++) {
            final Invocation	invocation = copy.get(i);
            if (invocation.target == target && invocation.selector.getName().equals(selector) && invocation.object == object) {
                synchronized (invocations) {
                    handler.removeCallbacks(invocation.runnable);
                    invocations.remove(invocation);
                }
            }
        }
    }

    /**
     * The calling thread must have a Looper. Off the main thread one Handler per thread is built
     * on first use and reused on later calls.
     */
    public static Handler currentQueue() {
        final Looper currentLooper = Looper.myLooper();
        if (currentLooper == Looper.getMainLooper()) {
            return mainQueue();
        }
        else {
            Handler handler = threadQueues.get();
            // Replaces the cached Handler if it was bound to a different Looper than the one the
            // thread has now.
            if (handler == null || handler.getLooper() != currentLooper) {
                handler = new Handler(currentLooper);
                threadQueues.set(handler);
            }
            return handler;
        }
    }

    /**
     * Used for NoSuchMethodError messages; for example, (String.class, "foo", Integer.class) gives
     * "java.lang.String.foo(java.lang.Integer)", and null types give "foo()".
     */
    public static String describeMethod(Class<?> cls, String sel, Class<?>... types) {
        final StringBuilder typeNames = new StringBuilder();
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                if (i != 0) typeNames.append(", ");
                typeNames.append(types[i].getName());
            }
        }
        return String.format("%s.%s(%s)", cls.getName(), sel, typeNames);
    }

    /**
     * The lock ensures that concurrent first calls start only one HandlerThread; later calls
     * return the same Handler.
     */
    public static Handler globalQueue(int priority) {
        synchronized (globalQueueLock) {
            if (globalQueue == null) {
                // The priority argument is not used; one shared thread serves all callers
                final HandlerThread thread  = new HandlerThread("GlobalConcurrentThread");
                thread.start();
                globalQueue = new Handler(thread.getLooper());
            }
            return globalQueue;
        }
    }

    /**
     * Unwraps an exception thrown by the invoked method: a RuntimeException is rethrown as is, a
     * checked one is wrapped in UndeclaredThrowableException, and access failures become Error.
     */
    public static Object invokeMethod(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        }
        catch (IllegalAccessException e) {
            throw new Error(e);
        }
        catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new UndeclaredThrowableException(t);
        }
    }

    /**
     * Created lazily under the lock; it can be called from any thread because it binds to the main
     * Looper explicitly.
     */
    public static Handler mainQueue() {
        synchronized (mainQueueLock) {
            if (mainQueue == null) {
                mainQueue = new Handler(Looper.getMainLooper());
            }
            return mainQueue;
        }
    }

    /**
     * Searches cls, then each superclass, and stops at the first class that yields a match, so a
     * subclass match hides the superclass. Within one class, a no-argument method wins when type
     * is null, and an exact single-parameter type wins at once. Otherwise a single parameter that
     * accepts type is taken, and a second such candidate is treated as ambiguous. With
     * optionalArgument, a no-argument method is a fallback until a one-parameter match replaces
     * it.
     */
    public static Method method(Class<?> cls, String sel, Class<?> type, boolean optionalArgument) {
        // For example, class a.B, sel "run", String and true give the key
        // "a.Brunjava.lang.Stringtrue".
        final String cacheKey = cls.getName() + sel + (type == null ? "#" : type.getName()) + optionalArgument;

        // Attempt to get a cached method before doing anything else
        Method result;
        // The lookup happens outside this lock, so two threads can resolve the same key at once;
        // the later put simply replaces the earlier one.
        synchronized (cachedMethods) {
            result = cachedMethods.get(cacheKey);
        }
        if (result != null) {
            return result;
        }

        Class<?> argument = type;

        // Search up the class hierarchy
        Class<?> current = cls;
        while (result == null && current != null) {
            final Method[] methods = current.getDeclaredMethods();
            boolean foundInheritableMethod = false; // set once a single-argument match is found; a second one is ambiguous
            for (Method m : methods) {
                if (!m.getName().equals(sel))
                    continue;
                final Class<?>[] types = m.getParameterTypes();
                final int length = types.length;
                if (length == 0 && argument == null) {
                    result = m;
                    break;
                } else if (length == 0 && optionalArgument && !foundInheritableMethod) {
                    // search method that accepts argument as well
                    result = m;

                }
                // Only one-parameter methods go past this point; a no-argument fallback stays in
                // result until one of them replaces it.
                if (length != 1)
                    continue;
                if (types[0] == argument)
                {
                    result = m;
                    break;
                }
                // When argument is null this test is skipped, so any single parameter type is
                // accepted, and two of them in one class throw.
                if (argument != null && !types[0].isAssignableFrom(argument))
                    continue;
                if (foundInheritableMethod)
                    throw new NoSuchMethodError(describeMethod(cls, sel, argument)); // ambiguity
                result = m;
                foundInheritableMethod = true;
            }
            // Reached only while result is still null; the loop condition then ends the search.
            current = current.getSuperclass();
        }

        if (result == null)
            throw new NoSuchMethodError(describeMethod(cls, sel, argument));
        // Allows private and protected methods to be invoked later.
        result.setAccessible(true);
        synchronized (cachedMethods) {
            // The whole cache is dropped at once, not just the oldest entries.
            if (cachedMethods.size() > 256) {
                Helper.Log("Dispatch cache size exceeded");
                cachedMethods.clear();
            }
            cachedMethods.put(cacheKey, result);
        }
        return result;
    }

    /**
     * The argument's runtime class drives the lookup, and a null argument looks for a no-argument
     * or any one-parameter method. The delay is in seconds, truncated to milliseconds: 0.25
     * becomes 250, and 0.0004 becomes 0. The runnable is posted to the caller's own queue, so the
     * calling thread needs a Looper.
     */
    public static void performSelectorAfterDelay(final Object target, final String sel, final Object argument, double delay) {
        final Class<?> argumentClass = argument == null ? null : argument.getClass();
        final Method method = method(target.getClass(), sel, argumentClass, false);
        final Invocation invocation = new Invocation(target, method, argument);
        final Handler handler = currentQueue();
        // Adding and posting happen under the same lock that cancellation uses, so the list and
        // the queue change together.
        synchronized (invocations) {
            invocations.add(invocation);
            handler.postDelayed(invocation.runnable, (int)(delay * 1000));
        }
    }

    /**
     * Resolves the method like performSelectorAfterDelay but always posts to the main queue, so it
     * can be called from a thread without a Looper.
     */
    public static void performSelectorOnMainThread(final Object target, final String sel, final Object argument) {
        final Class<?> argumentClass = argument == null ? null : argument.getClass();
        final Method method = method(target.getClass(), sel, argumentClass, false);
        final Invocation invocation = new Invocation(target, method, argument);
        final Handler handler = mainQueue();
        synchronized (invocations) {
            invocations.add(invocation);
            handler.post(invocation.runnable);
        }
    }

    /**
     * Requires the parameter count to equal the number of types; null types means no parameters.
     * Each declared parameter must equal or accept the given type. The first match in the nearest
     * class wins, with no ambiguity check and no caching.
     */
    public static Method method(Class<?> cls, String sel, Class<?>... types) {
        final int arguments = (types == null) ? 0 : types.length;

        // Search up the class hierarchy
        Method result = null;
        Class<?> current = cls;
        while (result == null && current != null) {
            final Method[] methods = current.getDeclaredMethods();
            for (Method m : methods) {
                if (!m.getName().equals(sel))
                    continue;
                final Class<?>[] mTypes = m.getParameterTypes();
                if (mTypes.length != arguments) {
                    continue;
                }
                boolean found = true;
                for (int i = 0; i < mTypes.length; i++) {
                    if (mTypes[i] == types[i])
                        continue;
                    if (mTypes[i].isAssignableFrom(types[i]))
                        continue;
                    found = false;
                    break;
                }
                if (found) {
                    result = m;
                    break;
                }
            }
            current = current.getSuperclass();
        }
        if (result == null)
            throw new NoSuchMethodError(describeMethod(cls, sel, types));
        result.setAccessible(true);
        return result;
    }

    /**
     * The runnable is the object posted to and removed from Handlers, so its identity is what
     * cancellation depends on.
     */
    private static class Invocation {
        public final Object target;
        public final Method selector;
        public final Object object;
        public final Runnable runnable;

        Invocation(Object target, Method selector, Object object) {
            this.target = target;
            this.selector = selector;
            this.object = object;
            this.runnable = new Runnable() {
                public void run() {
                    try {
                        // Methods with more than one parameter are not called, but the entry is
                        // still removed from the list.
                        final Class<?>[] types = selector.getParameterTypes();
                        if (types.length == 0) {
                            invokeMethod(selector, target);
                        }
                        else if (types.length == 1) {
                            invokeMethod(selector, target, object);
                        }
                    }
                    finally {
                        // Runs even if the invoked method throws, so no stale entry remains; the
                        // exception still propagates to the Looper.
                        synchronized (invocations) {
                            invocations.remove(Invocation.this);
                        }
                    }
                }
            };
        }
    }
}
