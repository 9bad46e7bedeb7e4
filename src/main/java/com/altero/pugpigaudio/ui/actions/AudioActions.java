package com.altero.pugpigaudio.ui.actions;

import android.view.View;

import com.google.android.material.button.MaterialButton;

/**
 * The buttons every audio action window offers, so a host can style the popup and the bottom
 * sheet alike.
 */
public interface AudioActions {
    MaterialButton getPlayNowButton();

    MaterialButton getPlayNextButton();

    MaterialButton getAddToQueueButton();

    MaterialButton getGoToQueueButton();

    View getContentView();
}
