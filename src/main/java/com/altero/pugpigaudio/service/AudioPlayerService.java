/*
 * Plays a queue of audio items with ExoPlayer and mirrors it on a MediaSession and a media
 * notification. The queue, the history (most recent first) and the current item are static, so the
 * static addTracks can fill the queue while no service exists, and a new instance loads the
 * surviving current item again in onCreate. Every control moves items between queue, current item
 * and history and then calls updateSession, which publishes actions, state, queue and metadata and
 * decides whether the service holds the foreground. Notification buttons come back as start
 * intents for onStartCommand, and the player's listener callbacks advance to the next item when
 * one ends.
 */
package com.altero.pugpigaudio.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.MediaUtil;

import java.util.ArrayList;

/**
 * Plays the audio queue with ExoPlayer. Bound by the player screens, which drive it through its
 * MediaSession; started (in the foreground, with a media notification) while it plays. The queue
 * and history are kept for the whole process, so tracks can be added while the service is down.
 */
public class AudioPlayerService extends Service implements Player.Listener {

    /**
     * Start actions read by onStartCommand: PLAY_NOW is sent by addTracks, the rest by the
     * notification's buttons and its delete intent.
     */
    private static final String ACTION_PLAY_NOW = "com.altero.pugpigaudio.action.PLAY_NOW";
    private static final String ACTION_PLAY = "com.altero.pugpigaudio.action.PLAY";
    private static final String ACTION_PAUSE = "com.altero.pugpigaudio.action.PAUSE";
    private static final String ACTION_REWIND = "com.altero.pugpigaudio.action.REWIND";
    private static final String ACTION_DISMISS = "com.altero.pugpigaudio.action.DISMISS";

    private static final String CHANNEL_ID = "pugpig_audio_player";
    /**
     * One id for startForeground, notify and cancel, so each update replaces the same notification
     * rather than adding another.
     */
    private static final int NOTIFICATION_ID = 7101;
    /** How far skip behind and skip ahead move, in ms. */
    public static final long SKIP_INTERVAL = 15000;

    /**
     * Index 0 is the next item to play; skipToNext takes from the front and skipToPrevious puts
     * the current item back there.
     */
    private static final ArrayList<AudioItem> queue = new ArrayList<>();
    /**
     * Newest first: every move into the history inserts at index 0, and skipToPrevious takes index
     * 0 back out.
     */
    private static final ArrayList<AudioItem> history = new ArrayList<>();
    /**
     * Null means nothing is loaded in the player; most controls and updateSession branch on it.
     */
    private static AudioItem currentItem;
    /**
     * Set in onCreate and cleared in onDestroy, so addTracks only touches a live service and its
     * player.
     */
    private static AudioPlayerService runningService;

    /**
     * Hands bound clients the service instance itself, so they call its public controls and
     * accessors directly.
     */
    public class Binder extends android.os.Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private final Binder binder = new Binder();
    private SimpleExoPlayer player;
    private MediaSessionCompat mediaSession;
    /**
     * Reset by prepare for each new item, so trackAudioStartedPlaying fires at most once per item
     * even across pauses.
     */
    private boolean startedPlayingTracked;

    /**
     * Adds the items to the queue: at its front when upNext is set, otherwise at its end. With
     * playNow the first of them starts playing at once.
     */
    public static void addTracks(@NonNull final Activity activity, @NonNull final ArrayList<AudioItem> items, final boolean upNext, final boolean playNow) {
        // The queue holds copies of the items, while the download request is made from the item
        // passed in; downloads are keyed by source URI.
        final ArrayList<AudioItem> tracks = new ArrayList<>();
        for (final AudioItem item : items) {
            tracks.add(item.copy());
            if (AudioPlayerCache.availableOfflineEnabled()) {
                AudioDownloadManager.download(item);
            }
        }
        // upNext inserts the whole batch at index 0; otherwise it goes at the end. A batch of two
        // added to a queue of three lands at indexes 3 and 4.
        queue.addAll(upNext ? 0 : queue.size(), tracks);
        // Appended items must be brought to the front to be played next. Example: queue [A, B]
        // plus [C, D] gives [A, B, C, D]; index 4 - 2 = 2 holds C, which moves to give [C, A, B,
        // D]. With upNext the batch is already first.
        if (playNow && !upNext && !tracks.isEmpty()) {
            queue.add(0, queue.remove(queue.size() - tracks.size()));
        }

        // PLAY_NOW makes onStartCommand call skipToNext(true), which takes the queue's front item.
        // With no service running nothing else happens here; the new queue is published when
        // onCreate next runs. With playNow and no items, the start still advances to the next
        // queued item.
        if (playNow) {
            Util.startForegroundService(activity, new Intent(activity, AudioPlayerService.class).setAction(ACTION_PLAY_NOW));
        } else if (runningService != null) {
            runningService.updateSession();
        }
    }

    //region Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so addTracks can reach this instance from now on.
        runningService = this;

        // Downloaded audio is read from the cache; anything else streams without filling it.
        final CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                .setCache(AudioPlayerCache.getCache())
                .setUpstreamDataSourceFactory(new DefaultDataSourceFactory(this))
                .setCacheWriteDataSinkFactory(null);
        // Noisy-audio handling pauses playback when the output becomes noisy, such as headphones
        // being unplugged.
        player = new SimpleExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .setHandleAudioBecomingNoisy(true)
                .build();
        player.addListener(this);

        // The callback maps transport controls from the notification and other controllers onto
        // the methods below.
        mediaSession = new MediaSessionCompat(this, "AudioPlayerService");
        mediaSession.setCallback(sessionCallback);
        mediaSession.setActive(true);

        // Channels exist only from Android O; low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    PugpigAudioPlayer.getServiceNotificationDelegate().getAudioPlayerChannelName(), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // A current item kept from an earlier instance is loaded again, paused; otherwise the
        // session still publishes the static queue.
        if (currentItem != null) {
            prepare(currentItem, false);
        } else {
            updateSession();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is handled like a start with no action.
        final String action = intent != null ? intent.getAction() : null;
        // Sent when a paused notification is swiped away; returning before startForeground keeps
        // the service out of the foreground.
        if (ACTION_DISMISS.equals(action)) {
            pause();
            stopForeground(true);
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            return START_NOT_STICKY;
        }
        // A start through startForegroundService must reach the foreground whatever it asks for.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Any other action, such as the plain start from playItem, only brings the service to the
        // foreground and refreshes the session.
        if (ACTION_PLAY_NOW.equals(action)) {
            skipToNext(true);
        } else if (ACTION_PLAY.equals(action)) {
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_REWIND.equals(action)) {
            seekBy(-SKIP_INTERVAL);
        }
        // updateSession may drop the foreground again straight away: with nothing current, or when
        // not playing.
        updateSession();
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before the player is released, so addTracks stops calling updateSession on this
        // instance. The static queue, history and current item outlive it.
        runningService = null;
        player.removeListener(this);
        player.release();
        mediaSession.release();
        super.onDestroy();
    }
    //endregion

    //region Accessors
    public AudioItem getCurrentAudioItem() {
        return currentItem;
    }

    public ArrayList<AudioItem> getQueue() {
        // The live static list, not a copy; AudioItemAdapter.setItems copies it for display.
        return queue;
    }

    public ArrayList<AudioItem> getHistory() {
        return history;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /** Duration of the current item in ms, or a negative value while it is unknown. */
    public long getCurrentDuration() {
        return currentItem != null ? player.getDuration() : -1;
    }

    /** Position in the current item in ms. */
    public long getCurrentPosition() {
        return currentItem != null ? player.getCurrentPosition() : 0;
    }

    public float getPlaybackRate() {
        return player.getPlaybackParameters().speed;
    }
    //endregion

    //region Controls
    public void setPlaybackRate(final float rate) {
        player.setPlaybackParameters(new PlaybackParameters(rate));
    }

    public void seekTo(final long position) {
        // Negative positions are clamped to the start.
        player.seekTo(Math.max(0, position));
    }

    /**
     * Clamps to the duration only when it is known (greater than 0). Example: at 10 000 ms a
     * rewind gives -5 000, which seekTo turns into 0; at 50 000 of 60 000 a fast forward gives 65
     * 000, which becomes 60 000.
     */
    private void seekBy(final long offset) {
        final long duration = player.getDuration();
        final long position = player.getCurrentPosition() + offset;
        seekTo(duration > 0 ? Math.min(position, duration) : position);
    }

    public void play() {
        // With nothing current, play starts the next queued item, if any.
        if (currentItem == null) {
            skipToNext(true);
            return;
        }
        // An ended item is played again from its start instead of staying at its end.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
        }
        player.play();
        PugpigAudioPlayer.getAnalyticsManager().trackAudioPlay(currentItem, player.getCurrentPosition(), player.getDuration());
    }

    public void pause() {
        // Nothing loaded means nothing to pause and no analytics event.
        if (currentItem == null) {
            return;
        }
        player.pause();
        PugpigAudioPlayer.getAnalyticsManager().trackAudioPause(currentItem, player.getCurrentPosition(), player.getDuration());
    }

    public void rewind() {
        seekBy(-SKIP_INTERVAL);
    }

    public void fastForward() {
        seekBy(SKIP_INTERVAL);
    }

    public void skipToNext() {
        if (currentItem != null) {
            // The skip is tracked with the position in the item being left.
            PugpigAudioPlayer.getAnalyticsManager().trackAudioSkipNext(currentItem, player.getCurrentPosition(), player.getDuration());
        }
        // The next item keeps the current play or pause state.
        skipToNext(player.getPlayWhenReady());
    }

    public void skipToPrevious() {
        if (currentItem == null) {
            return;
        }
        PugpigAudioPlayer.getAnalyticsManager().trackAudioSkipPrevious(currentItem, player.getCurrentPosition(), player.getDuration());
        // Past the first seconds, or with no history, "previous" restarts the current item.
        if (player.getCurrentPosition() > 3000 || history.isEmpty()) {
            seekTo(0);
            return;
        }
        queue.add(0, currentItem);
        prepare(history.remove(0), player.getPlayWhenReady());
    }

    /**
     * Moves the current item to the history and takes the next one from the queue. With an empty
     * queue playback stops and nothing is current.
     */
    private void skipToNext(final boolean playWhenReady) {
        if (currentItem != null) {
            // The item being left goes to the front of the history, whether it finished or was
            // skipped.
            history.add(0, currentItem);
        }
        // Stopping and clearing the player, and nulling the current item, make updateSession clear
        // the metadata and remove the notification.
        if (queue.isEmpty()) {
            currentItem = null;
            player.stop();
            player.clearMediaItems();
            updateSession();
            return;
        }
        prepare(queue.remove(0), playWhenReady);
    }

    /**
     * Plays an item from the queue or the history. With clearQueue the rest of the queue goes.
     */
    public void playItem(@NonNull final AudioItem item, final boolean clearQueue) {
        // clearQueue also removes the downloads of the queued items and tracks a clear event.
        if (clearQueue) {
            clearQueue();
        }
        // The item is removed from whichever list holds it, matched with equals, so it is neither
        // queued nor in the history once it plays.
        queue.remove(item);
        history.remove(item);
        if (currentItem != null) {
            history.add(0, currentItem);
        }
        prepare(item, true);
        // A start with no action: onStartCommand only moves the service into the foreground, which
        // it needs while playing.
        Util.startForegroundService(this, new Intent(this, AudioPlayerService.class));
    }

    public void clearQueue() {
        // Downloads are removed only for queued items; the current item and the history keep
        // theirs.
        for (final AudioItem item : queue) {
            AudioDownloadManager.remove(item);
        }
        queue.clear();
        PugpigAudioPlayer.getAnalyticsManager().trackAudioClear();
        updateSession();
    }

    private void prepare(@NonNull final AudioItem item, final boolean playWhenReady) {
        // The current item is set before the player calls, because updateSession at the end and
        // the listener callbacks read it.
        currentItem = item;
        startedPlayingTracked = false;
        player.setMediaItem(MediaItem.fromUri(item.getSourceUri()));
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
        updateSession();
    }
    //endregion

    //region Session and notification
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onRewind() {
            rewind();
        }

        @Override
        public void onFastForward() {
            fastForward();
        }

        @Override
        public void onSeekTo(final long pos) {
            seekTo(pos);
        }

        @Override
        public void onSkipToNext() {
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            skipToPrevious();
        }

        @Override
        public void onStop() {
            pause();
        }
    };

    private boolean isPlaying() {
        // Counts the wish to play, not audible playback, so buffering counts as playing while an
        // ended item does not.
        return currentItem != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
    }

    /**
     * Publishes the current item, the queue and the playback state on the session, and refreshes
     * the notification.
     */
    private void updateSession() {
        // With nothing current and a non-empty queue only play is offered, which play() turns into
        // starting the next item; next is offered whenever the queue has items.
        long actions = 0;
        int state = PlaybackStateCompat.STATE_STOPPED;
        if (currentItem != null) {
            actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD
                    | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            // Buffering while asked to play takes precedence over an error, which takes precedence
            // over playing or paused.
            if (player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
                state = PlaybackStateCompat.STATE_BUFFERING;
            } else if (player.getPlayerError() != null) {
                state = PlaybackStateCompat.STATE_ERROR;
            } else {
                state = isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            }
        } else if (!queue.isEmpty()) {
            actions = PlaybackStateCompat.ACTION_PLAY;
        }
        if (!queue.isEmpty()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, getCurrentPosition(), getPlaybackRate())
                .build());

        final ArrayList<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        // Queue ids are positions, 0 for the next item, rebuilt on every call.
        for (int i = 0; i < queue.size(); i++) {
            queueItems.add(new MediaSessionCompat.QueueItem(MediaUtil.buildItemDescription(queue.get(i), player), i));
        }
        mediaSession.setQueue(queueItems);

        // With nothing current, the metadata is cleared and the notification is removed along with
        // the foreground.
        if (currentItem == null) {
            mediaSession.setMetadata(null);
            stopForeground(true);
            return;
        }
        final MediaDescriptionCompat description = MediaUtil.buildItemDescription(currentItem, player);
        // The host's fallback image stands in when the item has no image.
        final Bitmap art = currentItem.getImage() != null ? currentItem.getImage() : PugpigAudioPlayer.getServiceNotificationDelegate().getFallbackImage();
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentItem.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentItem.getSubtitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, description.getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art)
                .build());

        // Only a playing service holds the foreground; a paused one leaves a dismissible notification.
        if (isPlaying()) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Leaving the foreground keeps the notification, and notify reposts it with the play
            // button swapped.
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private PendingIntent serviceIntent(final String action) {
        // Each action has its own request code; the flags refresh an existing intent and make it
        // immutable.
        return PendingIntent.getService(this, action.hashCode(), new Intent(this, AudioPlayerService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private android.app.Notification buildNotification() {
        // Only two actions are added, rewind at 0 and play or pause at 1, and both show in the
        // compact view.
        final ServiceNotificationDelegate delegate = PugpigAudioPlayer.getServiceNotificationDelegate();
        final boolean playing = isPlaying();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(delegate.getSmallIcon())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(PugpigAudioPlayer.getUIEventListener().getAudioNotificationPendingIntent())
                .setDeleteIntent(serviceIntent(ACTION_DISMISS))
                .addAction(android.R.drawable.ic_media_rew, "Rewind", serviceIntent(ACTION_REWIND))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1));
        // onStartCommand builds a notification before PLAY_NOW has loaded an item, so it can lack
        // a title until updateSession reposts it.
        if (currentItem != null) {
            builder.setContentTitle(currentItem.getTitle())
                    .setContentText(currentItem.getSubtitle())
                    .setLargeIcon(currentItem.getImage() != null ? currentItem.getImage() : delegate.getFallbackImage());
        }
        return builder.build();
    }
    //endregion

    //region Player.Listener
    @Override
    public void onPlaybackStateChanged(final int state) {
        // An item that ends is tracked as complete and the next one plays; skipToNext already
        // updates the session, hence the return.
        if (state == Player.STATE_ENDED && currentItem != null) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioTrackComplete(currentItem, player.getDuration());
            skipToNext(true);
            return;
        }
        updateSession();
    }

    @Override
    public void onIsPlayingChanged(final boolean isPlaying) {
        // The first real playback after each prepare is tracked.
        if (isPlaying && !startedPlayingTracked && currentItem != null) {
            startedPlayingTracked = true;
            PugpigAudioPlayer.getAnalyticsManager().trackAudioStartedPlaying(currentItem, player.getCurrentPosition(), player.getDuration());
        }
        updateSession();
    }

    @Override
    public void onPlayWhenReadyChanged(final boolean playWhenReady, final int reason) {
        // Keeps the notification button and session state in step with pauses from any source,
        // such as a noisy-audio pause.
        updateSession();
    }
    //endregion
}
