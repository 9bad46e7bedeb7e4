/*
 * Lets the host app style the player's screens, rows and action windows as they are created, and
 * supply the images, dialog texts, pending intent and URL handling the player asks for. In the
 * shown code, AudioItemAdapter calls onEmptyQueueCreated and getFallbackAudioViewHolderImage, and
 * AudioPlayerService uses getAudioNotificationPendingIntent.
 */
package com.altero.pugpigaudio.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Size;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.RunnableWith;

/**
 * Hooks through which the host app styles the player's views as they are created, and answers
 * the player's requests for images, texts, intents and links.
 */
public interface UIEventListener {
    void onAudioPlayerCreated(AudioPlayerFragment audioPlayerFragment);

    void onOpenAudioPlayer(Context context);

    /**
     * The result is returned through the completion rather than as the return value.
     */
    void retrieveBitmapFromUri(String uri, Size size, RunnableWith<Bitmap> completion);

    void onMiniAudioPlayerCreated(MiniAudioPlayerFragment miniAudioPlayerFragment);

    void onPlaybackRateUpdated(MaterialButton playbackRateButton, float playbackRate);

    void onActionsBottomSheetCreated(AudioActionsBottomSheet audioActionsBottomSheet);

    void onActionsPopupCreated(AudioActionsPopupWindow audioActionsPopupWindow);

    /**
     * Called each time the empty-queue row is bound, not only when it is first created.
     */
    void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder emptyQueueHolder);

    void onQueuedAudioCreated(AudioViewHolder audioViewHolder);

    void onQueueHeaderCreated(QueueHeaderViewHolder queueHeaderViewHolder);

    void onHistoryAudioCreated(AudioViewHolder audioViewHolder);

    void onHistoryHeaderCreated(HistoryHeaderViewHolder historyHeaderViewHolder);

    Drawable getFallbackNowPlayingImage();

    Drawable getFallbackNowPlayingMiniImage();

    /**
     * Passed to every queued and history row on each bind.
     */
    Drawable getFallbackAudioViewHolderImage();

    AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText();

    AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText();

    void handleUrl(Context context, String userDefinedUrl);

    /**
     * Opened when the media notification is tapped.
     */
    PendingIntent getAudioNotificationPendingIntent();

    String getQueuedHeaderSubtitle(int queueLength, String playTime);
}
