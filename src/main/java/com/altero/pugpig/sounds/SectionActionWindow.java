/*
 * A popup of audio actions for a whole section's items that also records an analytics event,
 * tagged with the section name, when the audio is added to the queue. At construction it hands
 * itself to the player's UI event listener, but only when that listener is a
 * PPAudioUIEventListener.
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

/**
 * Popup action window displayed when user chooses to perform an action on all current collection articles
 */

public class SectionActionWindow extends AudioActionsPopupWindow {
    private final String sectionName;

    // ************************************************************************ SectionActionWindow (public)
    public SectionActionWindow(@NonNull final Activity activity, @NonNull final String sectionName, @NonNull ArrayList<AudioItem> sectionItems) {
        super(activity, sectionItems);

        // Kept only to label the analytics event sent from onAudioAdded.
        this.sectionName = sectionName;

        // Other listener types are not notified that this popup was created.
        UIEventListener listener = PugpigAudioPlayer.getUIEventListener();
        if(listener instanceof PPAudioUIEventListener)
            ((PPAudioUIEventListener)listener).onSectionActionsPopupCreated(this);
    }

    @Override
    public void onAudioAdded() {
        super.onAudioAdded();
        // Runs after the superclass has handled the add, so the tracking follows the queue change.
        KGAnalyticsManager.sharedInstance().trackAudioAddSectionToQueue(sectionName);
    }
}
