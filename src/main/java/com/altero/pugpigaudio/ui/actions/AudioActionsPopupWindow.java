/*
 * Shows the same play now, play next, add to queue and go to queue actions as a focusable popup
 * window. The constructor inflates and measures the content, finds the four buttons by name, and
 * binds each to a handler with the given activity and item list. It then lets the host UI listener
 * customise the finished popup. Each queue handler passes the list to AudioPlayerService with its
 * own flag pair, logs one add-to-queue event per item and dismisses the popup.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;

public class AudioActionsPopupWindow extends PopupWindow implements AudioActions {

    //region Properties
    private final ArrayList<AudioItem> audioItems;

    private final MaterialButton playNowButton;
    private final MaterialButton playNextButton;
    private final MaterialButton addToQueueButton;
    private final MaterialButton goToQueueButton;
    //endregion

    //region Constructor
    public  AudioActionsPopupWindow(@NonNull final Activity parent, @NonNull final ArrayList<AudioItem> items) {
        // Inflated with a null parent at wrap-content size; the final true makes the popup
        // focusable, so it takes input and the back key while shown.
        super(parent.getLayoutInflater().inflate(ResourceUtil.getLayoutId("view_audio_actions_popup"), null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        final View view = getContentView();
        // Measured without constraints straight away, so the content's measured width and height
        // are known before the popup is shown.
        view.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

        // The click lambdas capture items directly; this field holds the same list and is what
        // onAudioAdded reads.
        this.audioItems = items;

        playNowButton = view.findViewById(ResourceUtil.getId("play_now"));
        playNowButton.setOnClickListener(view1 -> onPlayNowClicked(parent, items, view1));
        playNextButton = view.findViewById(ResourceUtil.getId("play_next"));
        playNextButton.setOnClickListener(view1 -> onPlayNextClicked(parent, items, view1));
        addToQueueButton = view.findViewById(ResourceUtil.getId("add_to_queue"));
        addToQueueButton.setOnClickListener(view1 -> onAddToQueueClicked(parent, items, view1));
        goToQueueButton = view.findViewById(ResourceUtil.getId("go_to_queue"));
        goToQueueButton.setOnClickListener(view1 -> onGoToQueueClicked(parent, view1));

        // With focus and outside touch both enabled, a tap outside the popup dismisses it.
        setOutsideTouchable(true);
        setElevation(10f);

        // Called last, once every button and its listener exist.
        PugpigAudioPlayer.getUIEventListener().onActionsPopupCreated(this);
    }
    //endregion

    //region Click listeners
    private void onPlayNowClicked(@NonNull final Activity activity, final ArrayList audioItems, final View view) {
        // The flag pairs true/true, true/false and false/false are the only difference among the
        // three queue handlers.
        AudioPlayerService.addTracks(activity, audioItems, true, true);
        onAudioAdded();
        dismiss();
    }

    private void onPlayNextClicked(final Activity activity, final ArrayList audioItems, final View view) {
        AudioPlayerService.addTracks(activity, audioItems, true, false);
        onAudioAdded();
        dismiss();
    }

    private void onAddToQueueClicked(final Activity activity, final ArrayList audioItems, final View view) {
        AudioPlayerService.addTracks(activity, audioItems, false, false);
        onAudioAdded();
        dismiss();
    }

    private void onGoToQueueClicked(final Activity activity, final View view) {
        // The parent activity serves as the Context for opening the full player.
        PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(activity);
        dismiss();
    }
    //endregion

    //region AudioActions methods

    @Override
    public MaterialButton getAddToQueueButton() {
        return addToQueueButton;
    }

    @Override
    public MaterialButton getGoToQueueButton() {
        return goToQueueButton;
    }

    @Override
    public MaterialButton getPlayNextButton() {
        return playNextButton;
    }

    @Override
    public MaterialButton getPlayNowButton() {
        return playNowButton;
    }

    public View getView() {
        // Returns the same view as getContentView.
        return super.getContentView();
    }

    public void onAudioAdded() {
        // One trackAudioAddToQueue call per item, including for play now.
        for (final AudioItem audioItem : audioItems) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(audioItem);
        }
    }

    //endregion
}
