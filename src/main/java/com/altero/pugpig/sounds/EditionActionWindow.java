/*
 * A popup of audio actions for one edition's audio items. When built, it passes itself to the
 * app's audio UI event listener, and it records an analytics event naming the edition whenever
 * audio is added to the queue.
 */
package com.altero.pugpig.sounds;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;

import java.util.ArrayList;

public class EditionActionWindow extends AudioActionsPopupWindow {

    private final String editionName;

    public EditionActionWindow(@NonNull final Activity activity, @NonNull final String editionName, @NonNull final ArrayList<AudioItem> audioItems) {
        super(activity, audioItems);
        this.editionName = editionName;

        UIEventListener uiEventListener = PugpigAudioPlayer.getUIEventListener();
        // The instanceof check skips the callback when no listener, or a listener of another type,
        // is registered.
        if (uiEventListener instanceof PPAudioUIEventListener) {
            ((PPAudioUIEventListener)uiEventListener).onEditionActionsPopupCreated(this);
        }
    }

    @Override
    public void onAudioAdded() {
        KGAnalyticsManager.sharedInstance().trackAudioAddEditionToQueue(editionName);
    }
}
