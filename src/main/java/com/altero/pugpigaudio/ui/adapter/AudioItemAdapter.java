/*
 * Lays out the player's track list as a RecyclerView adapter over its own copies of the queue and
 * the history. Row positions are derived from the sizes of those two lists: the queue header
 * first, then one row per queued item or a single empty-queue row, then, only when the history has
 * items, its header and one row per item. Track rows share one bitmap cache and a listener; the
 * queue header reports clear and download events through this adapter to the same listener.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;

/**
 * The player's track list: the queue header, the queued items (or an empty-queue message), then,
 * when there is any, the history header and the items already played.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements QueueHeaderViewHolder.EventListener {

    // AudioViewHolder relies on 0 for history and 1 for queued items
    private static final int TYPE_HISTORY = 0;
    /**
     * The header and empty-queue types are 2 to 4 so they never clash with the track-row types.
     */
    private static final int TYPE_QUEUED = 1;
    private static final int TYPE_QUEUE_HEADER = 2;
    private static final int TYPE_EMPTY_QUEUE = 3;
    private static final int TYPE_HISTORY_HEADER = 4;

    public interface EventListener {
        void onItemClicked(AudioItem audioItem);

        void onClearQueueSelected(ArrayList<AudioItem> queue);

        void onDownloadToggled(boolean isSelected);
    }

    /**
     * Its message view is handed to the host through onEmptyQueueCreated for styling.
     */
    public static class EmptyQueueHolder extends RecyclerView.ViewHolder {
        private final TextView message;

        EmptyQueueHolder(@NonNull final ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(ResourceUtil.getLayoutId("view_audio_empty_queue"), parent, false));
            message = itemView.findViewById(ResourceUtil.getId("message"));
        }

        public TextView getMessage() {
            return message;
        }
    }

    private final EventListener eventListener;
    private final ArrayList<AudioItem> queue = new ArrayList<>();
    private final ArrayList<AudioItem> history = new ArrayList<>();
    /** Item images by URI, an eighth of the memory this process may use. */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(final String key, final Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public AudioItemAdapter(@NonNull final EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Shows copies of the given lists, so later changes to them appear only with the next call.
     */
    public void setItems(@NonNull final ArrayList<AudioItem> queue, @NonNull final ArrayList<AudioItem> history) {
        // Copies are taken, so the service's live lists never change under the adapter between
        // updates.
        this.queue.clear();
        this.queue.addAll(queue);
        this.history.clear();
        this.history.addAll(history);
        notifyDataSetChanged();
    }

    private int queueRows() {
        // An empty queue still takes one row, for the empty-queue message.
        return Math.max(1, queue.size());
    }

    @Override
    public int getItemCount() {
        // Example: 3 queued and 2 history items give 1 + 3 + 1 + 2 = 7 rows; an empty queue and
        // history give 1 + 1 = 2.
        return 1 + queueRows() + (history.isEmpty() ? 0 : 1 + history.size());
    }

    @Override
    public int getItemViewType(final int position) {
        // With 3 queued and 2 history items: 0 is the queue header, 1 to 3 queued items, 4 the
        // history header, 5 and 6 history items.
        if (position == 0) {
            return TYPE_QUEUE_HEADER;
        }
        if (position <= queueRows()) {
            return queue.isEmpty() ? TYPE_EMPTY_QUEUE : TYPE_QUEUED;
        }
        return position == 1 + queueRows() ? TYPE_HISTORY_HEADER : TYPE_HISTORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        switch (viewType) {
            case TYPE_QUEUE_HEADER:
                return new QueueHeaderViewHolder(this, parent);
            case TYPE_EMPTY_QUEUE:
                return new EmptyQueueHolder(parent);
            case TYPE_HISTORY_HEADER:
                return new HistoryHeaderViewHolder(parent);
            default:
                return new AudioViewHolder(parent, eventListener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Queued items sit at position - 1 (position 1 is index 0); history items at position - 2
        // - queueRows, so with 3 queued items, position 5 is history index 0.
        switch (getItemViewType(position)) {
            case TYPE_QUEUE_HEADER:
                ((QueueHeaderViewHolder) holder).onBind(queue);
                break;
            case TYPE_EMPTY_QUEUE:
                PugpigAudioPlayer.getUIEventListener().onEmptyQueueCreated((EmptyQueueHolder) holder);
                break;
            case TYPE_HISTORY_HEADER:
                ((HistoryHeaderViewHolder) holder).onBind();
                break;
            case TYPE_QUEUED:
                ((AudioViewHolder) holder).onBind(queue.get(position - 1), bitmapCache,
                        PugpigAudioPlayer.getUIEventListener().getFallbackAudioViewHolderImage());
                break;
            default:
                ((AudioViewHolder) holder).onBind(history.get(position - 2 - queueRows()), bitmapCache,
                        PugpigAudioPlayer.getUIEventListener().getFallbackAudioViewHolderImage());
        }
    }

    @Override
    public void onClearQueueSelected(final ArrayList<AudioItem> queue) {
        eventListener.onClearQueueSelected(queue);
    }

    @Override
    public void onDownloadToggled(final boolean isSelected) {
        eventListener.onDownloadToggled(isSelected);
    }
}
