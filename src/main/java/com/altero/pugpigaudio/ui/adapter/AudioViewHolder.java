/*
 * Binds one AudioItem into a recycled list row, with a queued layout (view type 1) that has
 * download controls and a history layout (view type 0) that has none. onBind stores the item,
 * wires the download and remove taps, and asks AudioDownloadManager for the item's download state.
 * That answer goes through updateDownloadState, which drops it if the row now shows a different
 * item. Artwork comes from the item's own bitmap, a shared LruCache keyed by image URI, an
 * asynchronous fetch through the UI event listener that fills that cache, or a default drawable.
 * Row taps reach the adapter's EventListener once an item is bound.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.Display;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;
import com.google.android.exoplayer2.offline.Download;

import java.util.concurrent.TimeUnit;

/**
 * Class holding and presenting UI elements needed to display AudioItem item.
 */
public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Side length in pixels of the square size requested when artwork is fetched, computed once
     * from 40dp when the class loads.
     */
    private static final int BITMAP_SIZE = Display.dpToPixels(40);

    private final TextView title;
    private final TextView subtitle;
    private final TextView duration;
    private final TextView separator;
    private final ImageView image;
    private final Space handleSpace;
    private final ImageView handle;
    private final FrameLayout downloadFrame;
    private final ImageView download;
    private final ImageView downloading;

    private final AudioItemAdapter.EventListener eventListener;

    /**
     * Reassigned on every onBind, so it holds the item most recently bound; onClick uses the null
     * value to ignore taps before the first bind.
     */
    private AudioItem audioItem = null;

    AudioViewHolder(@NonNull final ViewGroup parent, final AudioItemAdapter.EventListener eventListener) {
        super(LayoutInflater.from(parent.getContext())
                                      .inflate(ResourceUtil.getLayoutId("view_audio_item"), parent, false));
        this.eventListener = eventListener;

        // The whole row is the tap target, handled by onClick.
        itemView.setOnClickListener(this);

        image = itemView.findViewById(ResourceUtil.getId("image"));
        title = itemView.findViewById(ResourceUtil.getId("title"));
        subtitle = itemView.findViewById(ResourceUtil.getId("subtitle"));
        separator = itemView.findViewById(ResourceUtil.getId("separator"));
        duration = itemView.findViewById(ResourceUtil.getId("duration"));
        handleSpace = itemView.findViewById(ResourceUtil.getId("handle_space"));
        handle = itemView.findViewById(ResourceUtil.getId("handle"));
        downloadFrame = itemView.findViewById(ResourceUtil.getId("download_frame"));
        download = itemView.findViewById(ResourceUtil.getId("download"));
        downloading = itemView.findViewById(ResourceUtil.getId("downloading"));

        //Start Animation..
        AnimationDrawable animation = (AnimationDrawable) downloading.getDrawable();
        // The downloading view's drawable must be an AnimationDrawable or the cast above throws.
        // The animation is started once per holder and keeps running across rebinds; later code
        // only toggles the view's visibility.
        animation.setCallback(downloading);
        animation.setVisible(true, true);
        animation.start();
    }

    /**
     * Target of the asynchronous state lookup. A recycled holder may be rebound to another item
     * before the answer arrives, so an answer for any id but the bound item's is ignored. A
     * negative state shows the download icon.
     */
    private void updateDownloadState(String audioItemId, Integer state) {    
        if (!audioItemId.equals(audioItem.getId())) {
            return;
        }

        if(state < 0) {
          showDownloadIcon();
        } else {
            // Queued and downloading show the downloading icon, completed hides both icons
            switch (state) {
              case Download.STATE_QUEUED:
              case Download.STATE_DOWNLOADING:
                showDownloadingIcon();
                break;
              case Download.STATE_COMPLETED:
                hideDownloadIcons();
                break;
              // Any other state, such as failed or stopped, shows the download icon again so the
              // user can retry.
              default:
                showDownloadIcon();
            }
        }
    }

    /**
     * Callback for an artwork fetch. A non-null bitmap is cached even if the row has moved on, so
     * the next bind of that URL is a cache hit. It is shown only while the ImageView's tag equals
     * the key. A null bitmap changes nothing.
     */
    private void cacheAndShowBitmap(LruCache bitmapCache, String key, Bitmap bitmap) {
      if (bitmap != null) {
        bitmapCache.put(key, bitmap);
        if (key != null && key.equals(image.getTag())) {
          image.setImageBitmap(bitmap);
        }
      }
    }

    /**
     * These accessors let the UI event listener, which is handed this holder on each bind, restyle
     * individual views.
     */
    public View getContainer() {
        return itemView;
    }

    public ImageView getDownload() {
        return download;
    }

    public ImageView getDownloading() {
        return downloading;
    }

    public TextView getDuration() {
        return duration;
    }

    public ImageView getHandle() {
        return handle;
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getSeparator() {
        return separator;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public TextView getTitle() {
        return title;
    }

    /**
     * Used for completed downloads and for every history row; hiding the frame as well removes its
     * space from the layout.
     */
    protected void hideDownloadIcons() {
        downloadFrame.setVisibility(View.GONE);
        download.setVisibility(View.GONE);
        downloading.setVisibility(View.GONE);
    }

    protected void onBind(@NonNull final AudioItem audioItem, @NonNull final LruCache<String, Bitmap> bitmapCache, @Nullable final Drawable defaultImage) {
        this.audioItem = audioItem;

        // view type 1 is a queued item, 0 a history item
        if (getItemViewType() == 1) {
            // Listeners are reassigned on each bind so they capture the item now shown: the arrow
            // starts a download and the animation removes it.
            download.setOnClickListener(v -> AudioDownloadManager.download(audioItem));
            downloading.setOnClickListener(v -> AudioDownloadManager.remove(audioItem));

            // Runs before the title text and the visibility of duration, subtitle and separator
            // are set below, so this method overwrites any values the listener sets on those.
            PugpigAudioPlayer.getUIEventListener().onQueuedAudioCreated(this);

            // The id is captured at request time so the callback can compare it with whatever item
            // is bound when the answer arrives.
            final String id = audioItem.getId();
            
            AudioDownloadManager.stateForAudioItem(audioItem, state -> {
                updateDownloadState(id, state);
            });
        } else if (getItemViewType() == 0) {
            // History rows lose the download icons and the drag handle. A view type other than 0
            // or 1 matches neither branch.
            hideDownloadIcons();
            handleSpace.setVisibility(View.GONE);
            handle.setVisibility(View.GONE);
            PugpigAudioPlayer.getUIEventListener().onHistoryAudioCreated(this);
        }

        title.setText(audioItem.getTitle());

        // Artwork precedence: the item's own bitmap, then the cached bitmap for its image URI,
        // then an asynchronous fetch, and with no URI a default drawable.
        if (audioItem.getImage() == null) {
            final String url = audioItem.getImageUri() != null ? audioItem.getImageUri().toString() : null;
            if (!TextUtils.isEmpty(url)) {
                final Bitmap bitmap = bitmapCache.get(url);
                if (bitmap == null) {
                    if (!TextUtils.isEmpty(url)) {
                      // A cache miss requests a BITMAP_SIZE square bitmap, and the result arrives
                      // later through cacheAndShowBitmap.
                      PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri(url, new Size(BITMAP_SIZE, BITMAP_SIZE), (bm) -> {
                        cacheAndShowBitmap(bitmapCache, url, bm);
                      });
                    }
                  } else {
                    image.setImageBitmap(bitmap);
                  }
            } else {
                // A missing or empty URI falls back to the drawable the caller passed, or the
                // audio_waves resource if that is null.
                Drawable waves = defaultImage != null ? defaultImage : ResourceUtil.getDrawable("audio_waves");
                image.setImageDrawable(waves);
            }
        } else {
            image.setImageBitmap(audioItem.getImage());
        }

        long durationInSeconds = audioItem.getDuration();
        // A duration of NO_DURATION means unknown, and the field is hidden.
        if (durationInSeconds != AudioItem.NO_DURATION) {
            duration.setText(TimeUtil.getReadableAbbreviatedTime(durationInSeconds, TimeUnit.SECONDS));
            duration.setVisibility(View.VISIBLE);
        }
        else {
            duration.setVisibility(View.GONE);
        }

        String subtitleText = audioItem.getSubtitle();
        if (!TextUtils.isEmpty(subtitleText)) {
            subtitle.setText(subtitleText);
            subtitle.setVisibility(View.VISIBLE);
        }
        else {
            subtitle.setVisibility(View.GONE);
        }

        // The separator appears only between two visible fields. For example, an unknown duration
        // with a subtitle hides it. This must run after both visibility updates above.
        int separatorVisibility = duration.getVisibility() == View.VISIBLE && subtitle.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE;
        separator.setVisibility(separatorVisibility);
    }

    @Override
    public void onClick(View view) {
        if (audioItem != null) {
            eventListener.onItemClicked(audioItem);
        }
    }

    /**
     * This and showDownloadingIcon keep the two icons mutually exclusive inside the visible frame.
     */
    protected void showDownloadIcon() {
        downloadFrame.setVisibility(View.VISIBLE);
        download.setVisibility(View.VISIBLE);
        downloading.setVisibility(View.GONE);
    }

    protected void showDownloadingIcon() {
        downloadFrame.setVisibility(View.VISIBLE);
        download.setVisibility(View.GONE);
        downloading.setVisibility(View.VISIBLE);
    }

}
