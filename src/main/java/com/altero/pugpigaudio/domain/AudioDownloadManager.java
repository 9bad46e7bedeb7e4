package com.altero.pugpigaudio.domain;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.RunnableWith;

import java.io.IOException;

/**
 * Keeps audio items for offline listening. Each item's audio is downloaded into
 * {@link AudioPlayerCache#getCache()}, keyed by its source URI, where the player finds it.
 * States are those of ExoPlayer's {@link Download}: 0 queued, 2 downloading, 3 downloaded; below 0
 * means the item was never downloaded.
 */
public class AudioDownloadManager {

    public static final int STATE_NONE = -1;

    private static DownloadManager downloadManager;

    public static void initialise() {
        final Context context = PugpigAudioPlayer.getContext();
        if (downloadManager != null) {
            downloadManager.release();
        }
        downloadManager = new DownloadManager(context, AudioPlayerCache.getDatabaseProvider(), AudioPlayerCache.getCache(),
                new DefaultDataSourceFactory(context), Runnable::run);
        // ExoPlayer's DownloadManager starts paused; without a DownloadService to resume it, nothing would download.
        downloadManager.resumeDownloads();
    }

    public static void addListener(final DownloadManager.Listener listener) {
        downloadManager.addListener(listener);
    }

    public static void removeListener(final DownloadManager.Listener listener) {
        downloadManager.removeListener(listener);
    }

    public static void download(@NonNull final AudioItem audioItem) {
        final String key = audioItem.getSourceUri().toString();
        downloadManager.addDownload(new DownloadRequest.Builder(key, audioItem.getSourceUri()).build());
    }

    public static void remove(@NonNull final AudioItem audioItem) {
        downloadManager.removeDownload(audioItem.getSourceUri().toString());
    }

    /**
     * Cancels every download that has not finished; completed downloads are kept.
     */
    public static void stopActiveDownloads() {
        for (final Download download : downloadManager.getCurrentDownloads()) {
            if (download.state != Download.STATE_REMOVING) {
                downloadManager.removeDownload(download.request.id);
            }
        }
    }

    public static void stateForAudioItem(@NonNull final AudioItem audioItem, @NonNull final RunnableWith<Integer> completion) {
        final String key = audioItem.getSourceUri().toString();
        for (final Download download : downloadManager.getCurrentDownloads()) {
            if (download.request.id.equals(key)) {
                completion.run(download.state);
                return;
            }
        }
        Download download = null;
        try {
            download = downloadManager.getDownloadIndex().getDownload(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
        completion.run(download != null ? download.state : STATE_NONE);
    }
}
