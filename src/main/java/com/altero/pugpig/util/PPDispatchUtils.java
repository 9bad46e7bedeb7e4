/*
 * Static pass-throughs to Dispatch for scheduling or cancelling calls that are identified by
 * target object and method name.
 */
package com.altero.pugpig.util;

public class PPDispatchUtils {
    public static void cancelPreviousPerformRequest(final Object object) {
        Dispatch.cancelPreviousPerformRequest(object);
    }

    public static void cancelPreviousPerformRequestsWithSelector(final Object object, final String selectorName, final Object obj) {
        Dispatch.cancelPreviousPerformRequestsWithSelector(object, selectorName, obj);
    }

    /**
     * Cancels earlier requests with the same target, selector and argument before scheduling, so
     * repeated calls restart the delay rather than stacking up duplicate calls.
     */
    public static void performNewSelectorAfterDelay(final Object object, final String selectorName, final Object obj, double delayInSeconds) {
        Dispatch.cancelPreviousPerformRequestsWithSelector(object, selectorName, obj);
        Dispatch.performSelectorAfterDelay(object, selectorName, obj, delayInSeconds);
    }

    public static void performSelectorOnMainThread(Object object, String methodName, Object obj) {
        Dispatch.performSelectorOnMainThread(object, methodName, obj);
    }
}
