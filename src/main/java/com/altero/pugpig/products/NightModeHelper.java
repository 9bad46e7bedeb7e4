package com.altero.pugpig.products;

import java.util.ArrayList;

/**
 * Tells registered screens that the night mode was switched (NightModeToolbarIcon), so they can
 * restyle themselves at once. Listeners are held until they remove themselves.
 */
public class NightModeHelper {

    public interface Listener {
        void onNightModeChanged(boolean nightMode);
    }

    private static final ArrayList<Listener> listeners = new ArrayList<>();

    public static synchronized void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * A copy is walked, so a listener may remove itself while it is told.
     */
    public static void notifyNightModeChanged(boolean nightMode) {
        ArrayList<Listener> copy;
        synchronized (NightModeHelper.class) {
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) {
            listener.onNightModeChanged(nightMode);
        }
    }
}
