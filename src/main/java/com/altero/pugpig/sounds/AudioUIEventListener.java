package com.altero.pugpig.sounds;

import com.altero.pugpigaudio.ui.actions.AudioActions;

/**
 * Styles the audio action windows for a whole edition or section.
 */
public interface AudioUIEventListener {
    void onEditionActionsPopupCreated(AudioActions editionActions);

    void onSectionActionsPopupCreated(AudioActions sectionActions);
}
