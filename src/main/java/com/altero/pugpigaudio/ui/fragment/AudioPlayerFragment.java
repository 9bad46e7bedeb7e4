/*
 * Shows the current audio item with its playback controls, and the queue and history list, backed
 * by a bound AudioPlayerService. onCreateView inflates and wires the views and draws an empty
 * state. Binding in onStart leads to onServiceConnected, which stores the service and runs
 * setUpControls: the button handlers are attached, a MediaControllerCompat on the service's
 * session is registered, the screen is redrawn and progress polling starts. After that,
 * playback-state callbacks redraw the buttons, now-playing area and list, download events redraw
 * the download indicators, and a 500 ms main-thread loop moves the seek bar. onStop undoes this
 * and sets service to null, which every handler checks before acting.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigaudio.util.UriUtil;
import com.altero.pugpigaudio.util.ViewUtils;

import java.util.ArrayList;

/**
 * The full player: the item now playing with its controls, and the queue and history below.
 * Bound to AudioPlayerService between onStart and onStop and driven through its MediaSession.
 */
public class AudioPlayerFragment extends Fragment implements AudioItemAdapter.EventListener {

    /**
     * Texts of a two-way confirmation dialog.
     */
    public interface AlertDialogText {
        /**
         * showDialog uses this as the dialog body; when the whole AlertDialogText is null,
         * showDialog shows no dialog and runs the positive action at once.
         */
        String message();

        /**
         * Label of the button that runs the negative Runnable; for a chosen track that is playItem
         * with true.
         */
        String negative();

        /**
         * Label of the button that runs the positive Runnable; for a chosen track that is playItem
         * with false.
         */
        String positive();
    }

    /** The playback rates the rate button steps through. */
    private static final float[] PLAYBACK_RATES = {1f, 1.25f, 1.5f, 2f, 0.75f};

    /**
     * The root view returned by onCreateView; every view field below is found inside it.
     */
    private View audioPlayerContainer;
    private View topHeaderSeparator;
    private View bottomHeaderSeparator;
    private TextView nowPlayingHeading;
    private TextView nowPlayingEmptyMessage;
    private TextView nowPlayingTitle;
    private TextView nowPlayingSubtitle;
    private Button nowPlayingUserUrl;
    private ImageView nowPlayingImage;
    private RecyclerView audioItemList;
    private View controlsContainer;
    private SeekBar seekBar;
    private TextView timeElapsed;
    private TextView trackLength;
    private MaterialButton playbackRateButton;
    private ImageView downloadedIndicator;
    private ImageView downloadingIndicator;
    private ImageButton downloadButton;
    private ImageButton previousTrackButton;
    private ImageButton skipBehindButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton skipAheadButton;
    private ImageButton nextTrackButton;
    private ImageButton shareButton;
    private ProgressBar bufferingSpinner;

    /**
     * Created in onCreateView with this fragment as its EventListener, so row taps come back to
     * onItemClicked, onClearQueueSelected and onDownloadToggled.
     */
    private AudioItemAdapter adapter;
    /**
     * Non-null only between onServiceConnected and onStop (or onServiceDisconnected); every click
     * handler and refresh checks it first.
     */
    private AudioPlayerService service;
    /**
     * Built on the service's media session in setUpControls and dropped in onStop, after its
     * callback is unregistered.
     */
    private MediaControllerCompat controller;
    /**
     * True while the user's finger is on the seek bar, so updateProgress does not move the thumb
     * away from where it is being dragged.
     */
    private boolean seeking = false;

    /**
     * Bound to the main looper, so updateProgress runs on the UI thread and can touch the views.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself every 500 ms; setUpControls starts the loop and onStop removes the
            // pending callback to end it.
            progressHandler.postDelayed(this, 500);
        }
    };

    //region Getters
    public View getAudioPlayerContainer() {
        // These getters return null until onCreateView has run, because the fields are only
        // assigned there.
        return audioPlayerContainer;
    }

    public View getTopHeaderSeparator() {
        return topHeaderSeparator;
    }

    public View getBottomHeaderSeparator() {
        return bottomHeaderSeparator;
    }

    public TextView getNowPlayingHeading() {
        return nowPlayingHeading;
    }

    public TextView getNowPlayingEmptyMessage() {
        return nowPlayingEmptyMessage;
    }

    public TextView getNowPlayingTitle() {
        return nowPlayingTitle;
    }

    public TextView getNowPlayingSubtitle() {
        return nowPlayingSubtitle;
    }

    public Button getNowPlayingUserUrl() {
        return nowPlayingUserUrl;
    }

    public ImageView getNowPlayingImage() {
        return nowPlayingImage;
    }

    public RecyclerView getAudioItemList() {
        return audioItemList;
    }

    public View getControlsContainer() {
        return controlsContainer;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getTimeElapsed() {
        return timeElapsed;
    }

    public TextView getTrackLength() {
        return trackLength;
    }

    public MaterialButton getPlaybackRateButton() {
        return playbackRateButton;
    }

    public ImageView getDownloadedIndicator() {
        return downloadedIndicator;
    }

    public ImageView getDownloadingIndicator() {
        return downloadingIndicator;
    }

    public ImageButton getDownloadButton() {
        return downloadButton;
    }

    public ImageButton getPreviousTrackButton() {
        return previousTrackButton;
    }

    public ImageButton getSkipBehindButton() {
        return skipBehindButton;
    }

    public ImageButton getPlayButton() {
        return playButton;
    }

    public ImageButton getPauseButton() {
        return pauseButton;
    }

    public ImageButton getSkipAheadButton() {
        return skipAheadButton;
    }

    public ImageButton getNextTrackButton() {
        return nextTrackButton;
    }

    public ImageButton getShareButton() {
        return shareButton;
    }

    public ProgressBar getBufferingSpinner() {
        return bufferingSpinner;
    }
    //endregion

    //region Lifecycle
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Every view is found by its resource name through ResourceUtil.
        final View v = inflater.inflate(ResourceUtil.getLayoutId("view_audio_player"), container, false);
        audioPlayerContainer = v;
        topHeaderSeparator = v.findViewById(ResourceUtil.getId("top_header_separator"));
        bottomHeaderSeparator = v.findViewById(ResourceUtil.getId("bottom_header_separator"));
        nowPlayingHeading = v.findViewById(ResourceUtil.getId("now_playing_heading"));
        nowPlayingEmptyMessage = v.findViewById(ResourceUtil.getId("now_playing_empty_message"));
        nowPlayingTitle = v.findViewById(ResourceUtil.getId("now_playing_title"));
        nowPlayingSubtitle = v.findViewById(ResourceUtil.getId("now_playing_subtitle"));
        nowPlayingUserUrl = v.findViewById(ResourceUtil.getId("now_playing_user_url"));
        nowPlayingImage = v.findViewById(ResourceUtil.getId("now_playing_image"));
        audioItemList = v.findViewById(ResourceUtil.getId("audio_item_list"));
        controlsContainer = v.findViewById(ResourceUtil.getId("controls_container"));
        seekBar = v.findViewById(ResourceUtil.getId("seek_bar"));
        timeElapsed = v.findViewById(ResourceUtil.getId("time_elapsed"));
        trackLength = v.findViewById(ResourceUtil.getId("track_length"));
        playbackRateButton = v.findViewById(ResourceUtil.getId("playback_rate_button"));
        downloadedIndicator = v.findViewById(ResourceUtil.getId("downloaded_indicator"));
        downloadingIndicator = v.findViewById(ResourceUtil.getId("downloading_indicator"));
        downloadButton = v.findViewById(ResourceUtil.getId("download_button"));
        previousTrackButton = v.findViewById(ResourceUtil.getId("previous_track_button"));
        skipBehindButton = v.findViewById(ResourceUtil.getId("skip_behind_button"));
        playButton = v.findViewById(ResourceUtil.getId("play_button"));
        pauseButton = v.findViewById(ResourceUtil.getId("pause_button"));
        skipAheadButton = v.findViewById(ResourceUtil.getId("skip_ahead_button"));
        nextTrackButton = v.findViewById(ResourceUtil.getId("next_track_button"));
        shareButton = v.findViewById(ResourceUtil.getId("share_button"));
        bufferingSpinner = v.findViewById(ResourceUtil.getId("buffering"));

        // The list is filled only later by updateList, once a service is bound.
        adapter = new AudioItemAdapter(this);
        audioItemList.setLayoutManager(new LinearLayoutManager(getContext()));
        audioItemList.setAdapter(adapter);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                // Only drags by the user update the label here; updateProgress sets the label
                // itself when it moves the bar.
                if (fromUser) {
                    timeElapsed.setText(TimeUtil.getReadableTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {
                // Stops updateProgress from overwriting the thumb during the drag.
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {
                // The seek is sent only on release, in the same unit as the bar's max, which
                // updateProgress sets from getCurrentDuration; if no service is bound, the drag
                // has no effect.
                seeking = false;
                if (service != null) {
                    service.seekTo(bar.getProgress());
                }
            }
        });

        // The UI event listener gets the fragment after all views are assigned, so the getters
        // above return real views.
        PugpigAudioPlayer.getUIEventListener().onAudioPlayerCreated(this);

        // No service is bound yet, so this shows the empty message and hides the controls.
        updateNowPlaying();
        // A null state gives actions 0 and STATE_NONE, so every button is disabled and only the
        // play button is visible.
        updateInterfaceForState(null);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding is asynchronous; the controls are wired only when connection.onServiceConnected
        // runs later.
        requireActivity().bindService(new Intent(requireActivity(), AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        // Paired with the removeListener in onStop, so the listener is only active while the
        // fragment is started.
        AudioDownloadManager.addListener(downloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        PugpigAudioPlayer.getAnalyticsManager().trackAudioPlayerAppear(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Teardown runs in reverse of setup: the listeners and polling stop before the service is
        // unbound.
        AudioDownloadManager.removeListener(downloadListener);
        progressHandler.removeCallbacks(progressChecker);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
            controller = null;
        }
        // unbindService does not call onServiceDisconnected, so service is cleared by hand on the
        // next line.
        requireActivity().unbindService(connection);
        service = null;
    }
    //endregion

    //region Interface
    /**
     * The buttons call the bound service directly; the session controller only reports changes.
     */
    private void setUpControls() {
        // Runs only from onServiceConnected, so service is non-null here.
        controller = new MediaControllerCompat(requireContext(), service.getMediaSession());

        playButton.setOnClickListener(view -> {
            if (service == null) {
                return;
            }
            service.play();
            // Make sure the service is started, so it keeps playing once this screen is gone
            Util.startForegroundService(requireContext(), new Intent(requireContext(), AudioPlayerService.class));
        });
        pauseButton.setOnClickListener(view -> { if (service != null) { service.pause(); } });
        // The spinner takes the play button's place while buffering, so tapping it pauses just as
        // the pause button would.
        bufferingSpinner.setOnClickListener(view -> { if (service != null) { service.pause(); } });
        skipBehindButton.setOnClickListener(view -> { if (service != null) { service.rewind(); } });
        skipAheadButton.setOnClickListener(view -> { if (service != null) { service.fastForward(); } });
        previousTrackButton.setOnClickListener(view -> { if (service != null) { service.skipToPrevious(); } });
        nextTrackButton.setOnClickListener(view -> { if (service != null) { service.skipToNext(); } });
        playbackRateButton.setOnClickListener(view -> { if (service != null) { stepPlaybackRate(); } });
        downloadButton.setOnClickListener(view -> {
            // With no current item there is nothing to download, so the tap is ignored.
            if (service != null && service.getCurrentAudioItem() != null) {
                AudioDownloadManager.download(service.getCurrentAudioItem());
            }
        });
        shareButton.setOnClickListener(view -> { if (service != null) { ViewUtils.shareAudio(getContext(), service.getCurrentAudioItem()); } });
        // The button is only made visible by updateNowPlaying when the current item has a
        // non-empty URL.
        nowPlayingUserUrl.setOnClickListener(view -> { if (service != null) { PugpigAudioPlayer.getUIEventListener()
                .handleUrl(getContext(), service.getCurrentAudioItem().getUserDefineUrl()); } });

        // The callback only fires on later changes, so the next lines draw the present state
        // straight away.
        controller.registerCallback(controllerCallback);
        updateInterfaceForState(controller.getPlaybackState());
        updatePlaybackRate();
        updateNowPlaying();
        updateList();
        // Draws the progress at once and schedules the 500 ms loop.
        progressChecker.run();
    }

    private void stepPlaybackRate() {
        // Finds the current rate in PLAYBACK_RATES and moves to the next entry, wrapping around:
        // 1.5 at index 2 gives 2f, and 0.75 at index 4 gives (4 + 1) % 5 = 0, so 1f.
        final float rate = service.getPlaybackRate();
        // A rate not in the table leaves next at 0, so the step goes to 1f.
        int next = 0;
        for (int i = 0; i < PLAYBACK_RATES.length; i++) {
            if (PLAYBACK_RATES[i] == rate) {
                next = (i + 1) % PLAYBACK_RATES.length;
            }
        }
        service.setPlaybackRate(PLAYBACK_RATES[next]);
        updatePlaybackRate();
    }

    private void updatePlaybackRate() {
        // The UI event listener draws the rate onto the button.
        PugpigAudioPlayer.getUIEventListener().onPlaybackRateUpdated(playbackRateButton, service.getPlaybackRate());
    }

    private void updateList() {
        if (service != null) {
            // Queue and history are always passed together, so the adapter builds both sections
            // from one snapshot.
            adapter.setItems(service.getQueue(), service.getHistory());
        }
    }

    /**
     * Shows the current item, or the empty message and no controls when nothing is current.
     */
    private void updateNowPlaying() {
        // Reads the item through the service, so it is null while no service is bound.
        final AudioItem item = service != null ? service.getCurrentAudioItem() : null;
        final int itemVisibility = item != null ? View.VISIBLE : View.GONE;
        nowPlayingEmptyMessage.setVisibility(item != null ? View.GONE : View.VISIBLE);
        nowPlayingTitle.setVisibility(itemVisibility);
        nowPlayingSubtitle.setVisibility(itemVisibility);
        nowPlayingImage.setVisibility(itemVisibility);
        controlsContainer.setVisibility(itemVisibility);
        // The URL and share buttons are hidden on every call and shown again below only if the
        // current item qualifies, so a previous item's buttons never stay visible.
        nowPlayingUserUrl.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        if (item == null) {
            return;
        }

        nowPlayingTitle.setText(item.getTitle());
        nowPlayingSubtitle.setText(item.getSubtitle());
        final String userDefinedUrl = item.getUserDefineUrl();
        if (!TextUtils.isEmpty(userDefinedUrl)) {
            nowPlayingUserUrl.setVisibility(View.VISIBLE);
            // Share needs a non-empty URL that UriUtil also accepts; a URL it rejects still gets
            // the URL button.
            shareButton.setVisibility(UriUtil.isShareable(userDefinedUrl) ? View.VISIBLE : View.GONE);
        }

        final String uri = item.getImageUri() != null ? item.getImageUri().toString() : null;
        // The tag records which image the view is waiting for; showBitmapForTag uses it to drop a
        // bitmap that arrives after the item has changed.
        nowPlayingImage.setTag(uri);
        if (item.getImage() != null) {
            nowPlayingImage.setImageBitmap(item.getImage());
        } else {
            // The fallback stays in place until the bitmap retrieval calls back; if it returns
            // null, the fallback remains.
            nowPlayingImage.setImageDrawable(PugpigAudioPlayer.getUIEventListener().getFallbackNowPlayingImage());
            if (!TextUtils.isEmpty(uri)) {
                PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri(uri, null, bitmap -> showBitmapForTag(uri, bitmap));
            }
        }
        // Reached only when there is an item, so the download indicators are left as they are
        // while nothing is current.
        updateDownloadState();
    }

    private void showBitmapForTag(final String tag, final Bitmap bitmap) {
        // tag is never null here, because retrieval only starts for a non-empty URI.
        if (bitmap != null && tag.equals(nowPlayingImage.getTag())) {
            nowPlayingImage.setImageBitmap(bitmap);
        }
    }

    private void updateDownloadState() {
        final AudioItem item = service != null ? service.getCurrentAudioItem() : null;
        if (item == null) {
            return;
        }
        // Example: STATE_QUEUED or STATE_DOWNLOADING shows the downloading indicator and hides the
        // button; STATE_COMPLETED shows the downloaded indicator; any other state hides both
        // indicators and shows the download button.
        AudioDownloadManager.stateForAudioItem(item, state -> {
            final boolean downloaded = state == Download.STATE_COMPLETED;
            final boolean downloading = state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING;
            downloadedIndicator.setVisibility(downloaded ? View.VISIBLE : View.GONE);
            downloadingIndicator.setVisibility(downloading ? View.VISIBLE : View.GONE);
            downloadButton.setVisibility(downloaded || downloading ? View.GONE : View.VISIBLE);
        });
    }

    private void updateInterfaceForState(@Nullable final PlaybackStateCompat state) {
        // Each control is enabled only when its ACTION bit is set in the session's actions mask; a
        // null state gives 0, which disables all of them.
        final long actions = state != null ? state.getActions() : 0;
        playButton.setEnabled((actions & PlaybackStateCompat.ACTION_PLAY) != 0);
        pauseButton.setEnabled((actions & PlaybackStateCompat.ACTION_PAUSE) != 0);
        skipBehindButton.setEnabled((actions & PlaybackStateCompat.ACTION_REWIND) != 0);
        skipAheadButton.setEnabled((actions & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0);
        previousTrackButton.setEnabled((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0);
        nextTrackButton.setEnabled((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
        seekBar.setEnabled((actions & PlaybackStateCompat.ACTION_SEEK_TO) != 0);

        final int playbackState = state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
        // Exactly one of play, pause and spinner is visible: STATE_PLAYING shows pause,
        // STATE_BUFFERING shows the spinner, and any other state, paused or none, shows play.
        playButton.setVisibility(playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_BUFFERING ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playbackState == PlaybackStateCompat.STATE_PLAYING ? View.VISIBLE : View.GONE);
        bufferingSpinner.setVisibility(playbackState == PlaybackStateCompat.STATE_BUFFERING ? View.VISIBLE : View.GONE);
    }

    private void updateProgress() {
        // Skipped while dragging, so the bar follows the finger and not the player.
        if (service == null || seeking) {
            return;
        }
        final long duration = service.getCurrentDuration();
        final long position = service.getCurrentPosition();
        // A duration of 0 or less, as before one is known, gives an empty bar and a blank length,
        // while the elapsed label still shows the position.
        seekBar.setMax(duration > 0 ? (int) duration : 0);
        seekBar.setProgress(duration > 0 ? (int) position : 0);
        timeElapsed.setText(TimeUtil.getReadableTime(position));
        trackLength.setText(duration > 0 ? TimeUtil.getReadableTime(duration) : "");
    }

    private void showDialog(@Nullable final AlertDialogText text, final Runnable positive, final Runnable negative) {
        // With no dialog text the choice is made without asking, as if the positive button had
        // been pressed.
        if (text == null) {
            positive.run();
            return;
        }
        // Dismissing the dialog without pressing a button runs neither Runnable.
        new AlertDialog.Builder(requireContext())
                .setMessage(text.message())
                .setPositiveButton(text.positive(), (dialog, which) -> positive.run())
                .setNegativeButton(text.negative(), (dialog, which) -> negative.run())
                .show();
    }
    //endregion

    //region AudioItemAdapter.EventListener
    /**
     * Playing a chosen track asks whether the rest of the queue is kept; with an empty queue there
     * is nothing to ask.
     */
    @Override
    public void onItemClicked(final AudioItem audioItem) {
        if (service == null) {
            return;
        }
        // With nothing queued there is no choice to offer, so the item plays with false as it
        // would after the positive button.
        if (service.getQueue().isEmpty()) {
            service.playItem(audioItem, false);
            return;
        }
        // The positive button plays with false and the negative with true.
        showDialog(PugpigAudioPlayer.getUIEventListener().getTrackSelectedAlertDialogText(),
                () -> service.playItem(audioItem, false), () -> service.playItem(audioItem, true));
    }

    @Override
    public void onClearQueueSelected(final ArrayList<AudioItem> queue) {
        if (service == null) {
            return;
        }
        // The negative action does nothing, so only the positive button clears the queue.
        showDialog(PugpigAudioPlayer.getUIEventListener().getClearAllAlertDialogText(), () -> service.clearQueue(), () -> { });
    }

    @Override
    public void onDownloadToggled(final boolean isSelected) {
        // Redraws every row so each row's download state is drawn again.
        adapter.notifyDataSetChanged();
    }
    //endregion

    private final DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(@NonNull final DownloadManager downloadManager, @NonNull final Download download, @Nullable final Exception finalException) {
            // Any download change may concern a row or the current item, so both the list and the
            // now-playing indicators are redrawn.
            adapter.notifyDataSetChanged();
            updateDownloadState();
        }

        @Override
        public void onDownloadRemoved(@NonNull final DownloadManager downloadManager, @NonNull final Download download) {
            adapter.notifyDataSetChanged();
            updateDownloadState();
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            // Every change of item or queue comes with a new state, so the rest follows it too.
            updateInterfaceForState(state);
            // A new state also redraws the now-playing area and the list.
            updateNowPlaying();
            updateList();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is the service's own Binder class, which hands back the service instance;
            // setUpControls then wires the UI to it.
            service = ((AudioPlayerService.Binder) binder).getService();
            setUpControls();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Click handlers become no-ops and updateProgress returns early until a new connection
            // arrives.
            service = null;
        }
    };
}
