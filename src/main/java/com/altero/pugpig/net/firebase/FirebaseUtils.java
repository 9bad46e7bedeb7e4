/*
 * Debounces Firebase property and topic updates on the main thread. Each call cancels any pending
 * run and schedules a fresh FirebaseTasks run three seconds later, so a burst of calls leads to
 * one update.
 */
package com.altero.pugpig.net.firebase;

import android.os.Handler;
import android.os.Looper;

/**
 * Schedules the update of Firebase user properties and topic subscriptions.
 */
public final class FirebaseUtils
{
    public static final String TAG = "FirebaseUtils";

    private static Handler handler =  new Handler(Looper.getMainLooper());

    public static void setPropertiesAndTopics()
    {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                new FirebaseTasks().setPropertiesAndTopics();
            }
        }, 3000);
    }
}
