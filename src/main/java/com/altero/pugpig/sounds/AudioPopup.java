/*
 * Builds a small popup that offers three actions for a list of audio items: play now, add to
 * queue, and open the audio player. The abstract Window does all inflating, theming and click
 * wiring. The article, section and edition subclasses only supply the two button labels and the
 * analytics call made after the tracks are handed to AudioPlayerService. Every button dismisses
 * the popup as its last step.
 */
package com.altero.pugpig.sounds;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;

import java.util.ArrayList;

public class AudioPopup {

    /**
     * Tracks one add-to-queue event per audio item for both actions, so a list of three items
     * sends three events.
     */
    public static class ArticleWindow extends Window {
        public ArticleWindow(@NonNull Activity activity, @NonNull ArrayList<AudioItem> items) {
            super(activity, items, activity.getString(R.string.pugpig_audioplayer_play_article_now), activity.getString(R.string.pugpig_audioplayer_add_article_to_queue));
        }

        @Override
        void onPlayNow() {
            onAudioAdded();
        }

        @Override
        void onAddToQueue() {
            onAudioAdded();
        }

        public void onAudioAdded() {
            for (AudioItem audioItem : audioItems) {
                KGAnalyticsManager.sharedInstance().trackAudioAddToQueue(audioItem);
            }
        }
    }

    /**
     * Sends a single section-level event whatever the number of items, and the same event for play
     * now and add to queue.
     */
    public static class SectionWindow extends Window {
        private final String sectionName;

        public SectionWindow(@NonNull Activity activity, @NonNull String sectionName, @NonNull ArrayList<AudioItem> items) {
            super(activity, items, activity.getString(R.string.pugpig_audioplayer_play_section_now), activity.getString(R.string.pugpig_audioplayer_add_section_to_queue));
            this.sectionName = sectionName;
        }

        @Override
        void onPlayNow() {
            KGAnalyticsManager.sharedInstance().trackAudioAddSectionToQueue(sectionName);
        }

        @Override
        void onAddToQueue() {
            KGAnalyticsManager.sharedInstance().trackAudioAddSectionToQueue(sectionName);
        }
    }

    /**
     * Works like SectionWindow but reports the edition name, with one event per action.
     */
    public static class EditionWindow extends Window {
        private final String editionName;

        public EditionWindow(@NonNull Activity activity, @NonNull String editionName, @NonNull ArrayList<AudioItem> items) {
            super(activity, items, activity.getString(R.string.pugpig_audioplayer_play_edition_now), activity.getString(R.string.pugpig_audioplayer_add_edition_to_queue));
            this.editionName = editionName;
        }

        @Override
        void onPlayNow() {
            KGAnalyticsManager.sharedInstance().trackAudioAddEditionToQueue(editionName);
        }

        @Override
        void onAddToQueue() {
            KGAnalyticsManager.sharedInstance().trackAudioAddEditionToQueue(editionName);
        }
    }

    private static abstract class Window extends PopupWindow {
        final Activity parent;
        final ArrayList<AudioItem> audioItems;

        Window(@NonNull final Activity activity,
               @NonNull ArrayList<AudioItem> audioItems,
               String playNowLabel,
               String addToQueueLabel) {
            // -2 is WRAP_CONTENT for width and height, and true makes the popup focusable so it
            // takes input while shown.
            super(activity.getLayoutInflater().inflate(R.layout.audio_popup_window, null),
                    -2,
                    -2,
                    true);
            View popupView = getContentView();
            // Measuring with unspecified constraints fills in the content's natural width and
            // height before the popup is shown.
            popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            this.parent = activity;
            this.audioItems = audioItems;

            // Together with the focusable flag, a touch outside the window reaches the popup and
            // closes it.
            setOutsideTouchable(true);
            PPTheme theme = PPTheme.currentTheme();
            int backgroundColor = theme.colorForKey("AudioPlayer.Actions.BackgroundColour");
            // NO_COLOR_PROVIDED marks a colour that is not set in the theme
            if (backgroundColor != ColorUtils.NO_COLOR_PROVIDED) setBackgroundDrawable(new ColorDrawable(backgroundColor));
            setElevation(10f);

            Button play_now = popupView.findViewById(R.id.play_now);
            int play_now_rid = theme.imageForKey("AudioPlayer.Actions.PlayNow.Icon");
            // An image id of 0 means the theme gives no icon, so the button keeps the drawable
            // from its layout.
            if (play_now_rid != 0) play_now.setCompoundDrawablesWithIntrinsicBounds(play_now_rid, 0, 0, 0);
            // Buttons are styled against the popup background; when the theme sets none, 0 is
            // passed instead of the NO_COLOR_PROVIDED marker.
            theme.styleButtonWithName(play_now, "AudioPlayer.Actions.Button", backgroundColor == ColorUtils.NO_COLOR_PROVIDED ? 0 : backgroundColor, false);
            play_now.setText(playNowLabel);
            play_now.setContentDescription(playNowLabel);
            play_now.setOnClickListener(v -> {
                // Tracks reach the service before the subclass hook records analytics. This button
                // passes true, true, while add to queue passes false, false.
                AudioPlayerService.addTracks(activity, audioItems, true, true);
                onPlayNow();
                dismiss();
            });

            Button add_to_queue = popupView.findViewById(R.id.add_to_queue);
            int add_to_queue_rid = theme.imageForKey("AudioPlayer.Actions.AddToQueue.Icon");
            if (add_to_queue_rid != 0) add_to_queue.setCompoundDrawablesWithIntrinsicBounds(add_to_queue_rid, 0, 0, 0);
            theme.styleButtonWithName(add_to_queue, "AudioPlayer.Actions.Button", backgroundColor == ColorUtils.NO_COLOR_PROVIDED ? 0 : backgroundColor, false);
            add_to_queue.setText(addToQueueLabel);
            add_to_queue.setContentDescription(addToQueueLabel);
            add_to_queue.setOnClickListener(v -> {
                AudioPlayerService.addTracks(activity, audioItems, false, false);
                onAddToQueue();
                dismiss();
            });

            Button go_to_queue = popupView.findViewById(R.id.go_to_queue);
            int go_to_queue_rid = theme.imageForKey("AudioPlayer.Actions.GoToQueue.Icon");
            if (go_to_queue_rid != 0) go_to_queue.setCompoundDrawablesWithIntrinsicBounds(go_to_queue_rid, 0, 0, 0);
            theme.styleButtonWithName(go_to_queue, "AudioPlayer.Actions.Button", backgroundColor == ColorUtils.NO_COLOR_PROVIDED ? 0 : backgroundColor, false);
            // Go to queue adds no tracks and records no analytics. The cast throws
            // ClassCastException if the app delegate is not an AppDelegate.
            go_to_queue.setOnClickListener(v -> {
                ((AppDelegate) Application.delegate()).openAudioPlayer();
                dismiss();
            });
        }

        abstract void onPlayNow();

        abstract void onAddToQueue();

    }
}
