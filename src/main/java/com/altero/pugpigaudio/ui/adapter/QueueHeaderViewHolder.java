/*
 * Binds the queue section header: a subtitle summarising item count and total duration, an
 * offline-download toggle, and a clear-all button. onBind sums the durations, asks the UI event
 * listener for the subtitle text, and syncs the toggle icons with the persisted AudioPlayerCache
 * flag. It also reinstalls click listeners that capture the queue list passed in. The toggle flips
 * the persisted flag, redraws the icons, reports to analytics, then downloads every queued item or
 * stops active downloads before notifying EventListener. Clearing the queue is left entirely to
 * EventListener.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Class holding and presenting UI elements needed to display queue header item.
 */
public class QueueHeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Callbacks to the owner of the header: the queue list as it was bound when clear is tapped,
     * and the new offline state after a toggle.
     */
    interface EventListener {
        void onClearQueueSelected(ArrayList<AudioItem> mQueue);
        void onDownloadToggled(boolean isSelected);
    }

    final View root;
    final TextView title;
    final TextView subtitle;
    final ImageView downloadIcon;
    final ImageView checkIcon;
    final Button clearButton;
    final FrameLayout downloadToggle;
    final View separator;

    final EventListener eventListener;

    public QueueHeaderViewHolder(@NonNull final EventListener eventListener, @NonNull final ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(ResourceUtil.getLayoutId("view_audio_header_queue"), parent, false));

        this.eventListener = eventListener;

        // Called during construction, before the inflated view (inflated with attachToRoot false)
        // has a parent, so this resolves to itemView itself.
        root = itemView.getRootView();
        title = itemView.findViewById(ResourceUtil.getId("title"));
        downloadToggle = itemView.findViewById(ResourceUtil.getId("download_toggle"));
        downloadIcon = itemView.findViewById(ResourceUtil.getId("download_icon"));
        checkIcon = itemView.findViewById(ResourceUtil.getId("check_icon"));
        subtitle = itemView.findViewById(ResourceUtil.getId("subtitle"));
        separator = itemView.findViewById(ResourceUtil.getId("separator"));
        clearButton = itemView.findViewById(ResourceUtil.getId("clear_all_button"));
    }

    /**
     * The order matters: the flag is written first and the icons redrawn from it, so reading
     * checkIcon's visibility afterwards gives the new state. For example, a false flag becomes
     * true, the check icon shows, and isSelected is true.
     */
    private void toggleOfflineDownload(ArrayList<AudioItem> mQueue, View view) {
        boolean currentState = AudioPlayerCache.availableOfflineEnabled();
        AudioPlayerCache.writeAvailableOffline(!currentState);
        updateDownloadButton();

        boolean isSelected = checkIcon.getVisibility() == View.VISIBLE;
        PugpigAudioPlayer.getAnalyticsManager().trackAudioOfflineToggle(isSelected);

        if (isSelected) {
            // User enabled offline downloads, queue up all items in the playlist
            for (AudioItem audioItem: mQueue) {
                // Each item in the list as bound is queued for download; an empty queue starts
                // nothing.
                AudioDownloadManager.download(audioItem);
            }
        } else {
            // User disabled offline downloads, cancel any current downloads
            AudioDownloadManager.stopActiveDownloads();
        }

        // The owner is notified only after downloads have been queued or stopped.
        eventListener.onDownloadToggled(isSelected);
    }

    private void onClearQueueClicked(ArrayList<AudioItem> mQueue, View view) {
        eventListener.onClearQueueSelected(mQueue);
    }

    /**
     * Icons are derived from the persisted flag rather than held locally, so a recycled header
     * always shows the current setting.
     */
    private void updateDownloadButton() {
        if (AudioPlayerCache.availableOfflineEnabled()) {
            downloadIcon.setVisibility(View.GONE);
            checkIcon.setVisibility(View.VISIBLE);
        } else {
            downloadIcon.setVisibility(View.VISIBLE);
            checkIcon.setVisibility(View.GONE);
        }
    }

    public ImageView getCheckIcon() {
        return checkIcon;
    }

    public Button getClearButton() {
        return clearButton;
    }

    public ImageView getDownloadIcon() {
        return downloadIcon;
    }

    public FrameLayout getDownloadToggle() {
        return downloadToggle;
    }

    public View getRoot() {
        return root;
    }

    public View getSeparator() {
        return separator;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public TextView getTitle() {
        return title;
    }

    public void onBind(@NonNull final ArrayList<AudioItem> mQueue) {
        PugpigAudioPlayer.getUIEventListener().onQueueHeaderCreated(this);

        // Zero or negative durations add nothing; for example, items of 120, -1 and 300 seconds
        // total 420.
        long totalDurationInSeconds = 0;
        if (!mQueue.isEmpty()) {
            for (AudioItem audioItem : mQueue) {
                long duration = audioItem.getDuration();
                if (duration > 0) {
                    totalDurationInSeconds += duration;
                }
            }
        }

        // The listener chooses the wording from the item count and the formatted total, and may
        // return empty text.
        String subtitleText = PugpigAudioPlayer.getUIEventListener().getQueuedHeaderSubtitle(mQueue.size(), TimeUtil.getReadableAbbreviatedTime(totalDurationInSeconds, TimeUnit.SECONDS));

        subtitle.setText(subtitleText);
        // INVISIBLE rather than GONE keeps the subtitle's space, so the header height does not
        // change when the text is empty.
        subtitle.setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.INVISIBLE : View.VISIBLE);

        updateDownloadButton();
        // Reassigned on each bind so the toggle captures the current queue list.
        downloadToggle.setOnClickListener(v -> toggleOfflineDownload(mQueue, v));
        // An empty queue disables clear-all and removes its listener, so a recycled header cannot
        // clear a stale list.
        if (!mQueue.isEmpty()) {
            clearButton.setEnabled(true);
            clearButton.setOnClickListener(v -> onClearQueueClicked(mQueue, v));
        } else {
            clearButton.setEnabled(false);
            clearButton.setOnClickListener(null);
        }
    }

}
