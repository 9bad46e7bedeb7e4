package com.altero.pugpig.net.analytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Tells interested views (such as the audio toolbar icon) when an advert is shown and when it is
 * left, as the analytics providers learn of it. Listeners are held weakly, so a view that goes
 * away needs no removal.
 */
public final class AdvertLoadHelper {

    public interface Listener {
        void onAdvertLoad();

        void onAdvertExit();
    }

    private static final ArrayList<WeakReference<Listener>> listeners = new ArrayList<>();

    public static synchronized void addListener(Listener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public static void notifyAdvertLoad() {
        for (Listener listener : liveListeners()) {
            listener.onAdvertLoad();
        }
    }

    public static void notifyAdvertExit() {
        for (Listener listener : liveListeners()) {
            listener.onAdvertExit();
        }
    }

    private static synchronized ArrayList<Listener> liveListeners() {
        ArrayList<Listener> live = new ArrayList<>();
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Listener listener = listeners.get(i).get();
            if (listener == null) {
                listeners.remove(i);
            } else {
                live.add(0, listener);
            }
        }
        return live;
    }
}
