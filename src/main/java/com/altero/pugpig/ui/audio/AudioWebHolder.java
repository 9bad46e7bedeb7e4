/*
 * Drives an HTML audio player loaded in a lazily created WebView and relays commands and events
 * between native code and the page's JavaScript. The static entry points forward to one shared
 * instance held by InstanceHolder. Each command first checks that the page has finished loading,
 * then PlayerInterface turns it into a javascript: URL that calls the page's AUDIO object. The
 * page reports back through the PlayerCallbacks bridge with an integer state and an optional JSON
 * payload, and handlePlayerState dispatches these to analytics, the notification, file downloads
 * and the registered Listener. getWebView must be called first: until then, and while a page
 * reloads, commands are silently dropped.
 */
package com.altero.pugpig.ui.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.ExtendedAnalyticsProvider;
import com.altero.pugpig.ui.toc.TableOfContentsBase;
import com.altero.pugpig.utils.PreferenceUtils;
import uk.co.priraro.application.EconomistApplication;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton managing web view to render Audio Player and bridging JavaScript communication
 */
public final class AudioWebHolder {

    public static final String TAG = "AudioWebHolder";

    public static final String AUDIO_PLAYER_INTERNAL_PATH = "/data/data/uk.co.priraro/files/audioplayer";

    public static final String AUDIO_PLAYER_INTERNAL_LINK = "file:" + AUDIO_PLAYER_INTERNAL_PATH;
    public static final String AUDIO_PLAYER_ASSETS_LINK = "file:///android_asset/audioplayer/index.html";
    public static final String AUDIO_PLAYER_STAGE_WEB_LINK = "http://player-stage.example/audio-player-stage/release/";
    public static final String AUDIO_PLAYER_VERSION_STAGE_LINK = "https://s3-eu-west-1.amazonaws.com/de-audio-player-stage/getVersion.json";
    public static final String AUDIO_PLAYER_ZIP_STAGE_LINK = "https://s3-eu-west-1.amazonaws.com/de-audio-player-stage/player.zip";
    public static final String AUDIO_PLAYER_VERSION_LINK = "https://s3.amazonaws.com/de-audio-player/getVersion.json";
    public static final String AUDIO_PLAYER_ZIP_LINK = "https://s3.amazonaws.com/de-audio-player/player.zip";

    /**
     * Created by the first getWebView call and null until then.
     */
    private WebView webView;
    /**
     * Created together with webView, so a non-null value means webView exists too.
     */
    private AudioWebHolder.PlayerInterface playerInterface;

    /**
     * Set false when a page load starts and true when it finishes. Together with playerInterface
     * it gates every command through isReady, so calls made during a reload are lost rather than
     * queued.
     */
    private boolean ready;

    /**
     * Page last chosen by loadPlayerLink.
     */
    private String webLink;

    /**
     * Playlist last sent to the page. renderPlaylistPrivate compares its id so that it does not
     * re-render the same playlist.
     */
    private AudioPlaylist currentPlaylist;
    /**
     * Set only by track-changed events from the page. Analytics in the playback and click paths is
     * skipped while it is null.
     */
    private AudioArticle currentTrack;

    /**
     * When true, the next renderPlaylistPrivate resends the playlist even if the ids match.
     * stopPrivate sets it because the reload discards the page's playlist.
     */
    private boolean playlistNeedsReload;

    private AudioWebHolder.Listener listener;

    /**
     * Last code of any kind received from the page. It stays STATE_UNKNOWN until the first event
     * arrives, which blocks togglePlayPrivate.
     */
    private int playerState;
    /**
     * Holds only playback codes (init, playing, paused, completed, resume, stop). Track, download
     * and check events leave it unchanged.
     */
    private int playingState;

    /**
     * URLs of articles whose downloaded flag was 0 when the playlist was rendered.
     * DownloadListener removes entries as files finish.
     */
    private HashSet<String> notDownloaded;

    /**
     * Once true, the download-start analytics event is not sent again. Rendering a playlist that
     * already has a downloaded article sets it up front.
     */
    private boolean hasStartedDownloading;

    /**
     * The listener lives on the shared instance, so each call replaces the previous one. Passing
     * null stops all callbacks.
     */
    public static void setListener(AudioWebHolder.Listener listener) {
        InstanceHolder.instance.listener = listener;
    }

    /**
     * Starts with the bundled asset page and unknown states. The static API never uses any
     * instance built here other than InstanceHolder's.
     */
    public AudioWebHolder() {
        webLink = AUDIO_PLAYER_ASSETS_LINK;
        playerState = STATE_UNKNOWN;
        playingState = STATE_UNKNOWN;

        notDownloaded = new HashSet<>();
        hasStartedDownloading = false;
    }

    /**
     * Tracks page loading so that ready reflects whether the page's AUDIO object can be called.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, String.format("WebViewClient.shouldOverrideUrlLoading(%s)", url));
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, String.format("WebViewClient.onPageStarted(%s)", url));

            ready = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, String.format("WebViewClient.onPageFinished(%s)", url));

            // Every finished load, including the reload done by stopPrivate, hides the playback
            // notification before telling the listener that commands will be accepted.
            ready = true;
            AudioNotificationManager.hide();

            if (listener != null) {
                listener.onPlayerReady();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            Log.d(TAG, String.format("WebViewClient.onReceivedError(%s)", request));
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG, String.format("WebChromeClient.onConsoleMessage(%s)", consoleMessage.message()));
            // Returning true marks the message as handled, so page console output appears only in
            // this log under TAG.
            return true;
        }
    };

    /**
     * Receives the notification's button intents. It is registered in renderPlaylistPrivate with
     * AudioNotificationManager's filter and unregistered in stopPrivate. Each action passes the
     * same readiness check as the static API.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Got action: " + action);

            if ("uk.co.priraro.audio.ACTION_PLAY".equals(action)) {
                playPrivate();
            } else if ("uk.co.priraro.audio.ACTION_PAUSE".equals(action)) {
                pausePrivate();
            } else if ("uk.co.priraro.audio.ACTION_PREV".equals(action)) {
                prevPrivate();
            } else if ("uk.co.priraro.audio.ACTION_NEXT".equals(action)) {
                nextPrivate();
            } else if ("uk.co.priraro.audio.ACTION_JUMP_BACK".equals(action)) {
                jumpBackPrivate();
            } else if ("uk.co.priraro.audio.ACTION_DISMISS".equals(action)) {
            }
        }
    };

    public static void stop() {
        InstanceHolder.instance.stopPrivate();
    }

    public static void play() {
        InstanceHolder.instance.playPrivate();
    }

    public static void pause() {
        InstanceHolder.instance.pausePrivate();
    }

    public static void togglePlay() {
        InstanceHolder.instance.togglePlayPrivate();
    }

    public static void prev() {
        InstanceHolder.instance.prevPrivate();
    }

    public static void next() {
        InstanceHolder.instance.nextPrivate();
    }

    public static void toggleRate() {
        InstanceHolder.instance.toggleRatePrivate();
    }

    public static String getCurrentPlaylistId() {
        // Returns "NA" until a playlist has been rendered. The value is used as the playlist id in
        // the stop analytics event.
        return InstanceHolder.instance.currentPlaylist != null ? InstanceHolder.instance.currentPlaylist.playlistId : "NA";
    }

    public static void renderPlaylist() {
        InstanceHolder.instance.renderPlaylistPrivate();
    }

    public static void setPlaylistNeedsReload(boolean playlistNeedsReload) {
        InstanceHolder.instance.playlistNeedsReload = playlistNeedsReload;
    }

    /**
     * The track switches only if the id belongs to the current playlist and nothing is playing.
     */
    public static void setCurrentTrack(int currentTrackId) {
        InstanceHolder.instance.setCurrentTrackPrivate(currentTrackId);
    }

    public static void setNightMode(boolean nightModeEnabled) {
        InstanceHolder.instance.setNightModePrivate(nightModeEnabled);
    }

    /**
     * Only the first call's context is used to build the WebView; later contexts are ignored.
     */
    public static WebView getWebView(Context context) {
        if (InstanceHolder.instance.webView == null) {
            InstanceHolder.instance.createWebView(context);
        }
        return InstanceHolder.instance.webView;
    }

    private void createWebView(Context context) {
        webView = new WebView(context);
        playerInterface = new PlayerInterface();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        // Exposes PlayerInterface to the page as PlayerCallbacks. Only its @JavascriptInterface
        // methods, the two onPlayerState overloads, can be called from the page.
        webView.addJavascriptInterface(playerInterface, "PlayerCallbacks");

        // Enable html5 Storage
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        // Enable caching
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCacheEnabled(true);
        // 1024 * 1024 * 16 = 16,777,216 bytes (16 MiB).
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 16);
        webView.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());

        // The load begins immediately, but ready stays false until onPageFinished.
        loadPlayerLink();
    }

    /**
     * Prefers index.html under getAudioPlayerPath() and falls back to the bundled asset. Because
     * stopPrivate also calls this, a player placed in that directory after creation is picked up
     * on the next stop.
     */
    private void loadPlayerLink() {
        File external = new File(getAudioPlayerPath() + "/index.html");
        if (external.exists()) {
            webLink = "file:" + external.getAbsolutePath();
        } else {
            webLink = AUDIO_PLAYER_ASSETS_LINK;
        }

        // If stop runs before getWebView, only webLink is updated and nothing loads.
        if (webView != null) {
            webView.loadUrl(webLink);
        }
    }


    private void playPrivate() {
        if (!isReady()) {
            return;
        }
        playerInterface.play();
    }

    private void pausePrivate() {
        if (!isReady()) {
            return;
        }
        playerInterface.pause();
    }

    /**
     * Sends the stop event while currentTrack still describes the stopped track. It then removes
     * the receiver and service, reloads the page and flags the playlist for re-rendering.
     * currentPlaylist and currentTrack are kept.
     */
    private void stopPrivate() {
        if (currentTrack != null) {
            ExtendedAnalyticsProvider.get().eventAudioStopClick(getCurrentPlaylistId(), currentTrack.page, currentTrack.section, currentTrack.name, currentTrack.issueDate);
        }

        if (webView != null) {
            try {
                webView.getContext().unregisterReceiver(actionReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Receiver not registered");
            }
            webView.getContext().stopService(new Intent(webView.getContext(), AudioMonitoringService.class));
        }
        loadPlayerLink();

        playlistNeedsReload = true;
    }

    private void togglePlayPrivate() {
        // Waits for at least one state from the page, because toggling before the player reports
        // anything is ignored.
        if (!isReady() || playerState == STATE_UNKNOWN) {
            return;
        }

        playerInterface.togglePlay();
    }

    private void prevPrivate() {
        if (!isReady()) {
            return;
        }

        playerInterface.prev();
    }

    private void nextPrivate() {
        if (!isReady()) {
            return;
        }
        playerInterface.next();
    }

    private void jumpBackPrivate() {
        if (!isReady()) {
            return;
        }

        playerInterface.jumpBack();
    }

    private void toggleRatePrivate() {
        if (!isReady()) {
            return;
        }

        playerInterface.toggleRate();
    }

    /**
     * Looks up the playlist of the document currently being read. A new or flagged playlist is
     * rendered, started at the selected page, switched to batch download, and its notification and
     * download tracking are set up. The foreground monitoring service is started on every
     * successful call, even when nothing was re-rendered.
     */
    private void renderPlaylistPrivate() {

        Log.d(TAG, "renderPlaylistPrivate");

        if (!isReady()) {
            return;
        }

        AudioPlaylist playlist = AudioPlaylistManager.getPlaylist(DocumentManager.sharedManager().currentlyReadingDocument().name());
        if (playlist == null) {
            return;
        }

        int currentPage = TableOfContentsBase.instance().getSelectedPage();
        if (currentPlaylist == null || !currentPlaylist.playlistId.equals(playlist.playlistId) || playlistNeedsReload) {
            currentPlaylist = playlist;
            playerInterface.renderPlaylist(playlist);
            // A selected page of -1 starts track 0. A selected page of 12, for example, sends
            // AUDIO.playTrackById(12, 0).
            playerInterface.playTrackById(currentPage == -1 ? 0 : currentPage);
            playerInterface.useBatchDownload();
            playlistNeedsReload = false;

            webView.getContext().registerReceiver(actionReceiver, AudioNotificationManager.getActionsIntentFilter());

            AudioNotificationManager.setCoverImageUrl(currentPlaylist.getCoverImageUrl());

            // Example: three articles with downloaded flags 0, 1 and 0 leave two URLs in
            // notDownloaded. hasStartedDownloading becomes true, so no start event is sent for
            // this playlist.
            notDownloaded.clear();
            if (currentPlaylist != null && currentPlaylist.getTracks() != null)
                for (AudioSection audioSection : currentPlaylist.getTracks()) {
                    if (audioSection != null && audioSection.getArticles() != null)
                        for (AudioArticle audioArticle : audioSection.getArticles()) {
                            if (audioArticle.downloaded == 0) {
                                notDownloaded.add(audioArticle.url);
                            } else {
                                hasStartedDownloading = true;
                            }
                        }
                }
        }

        ContextCompat.startForegroundService(webView.getContext(), new Intent(webView.getContext(), AudioMonitoringService.class));
    }

    /**
     * Skipped while playingState is STATE_PLAYING or STATE_RESUME, so turning pages does not
     * interrupt audio. Before the first playback event, playingState is STATE_UNKNOWN and the
     * switch happens.
     */
    private void setCurrentTrackPrivate(int currentTrackId) {
        if (!isReady()) {
            return;
        }

        if (currentPlaylist != null && currentPlaylist.getArticle(currentTrackId) != null) {
            if (playingState != STATE_PLAYING && playingState != STATE_RESUME) {
                playerInterface.playTrackById(currentTrackId);
            }
        }
    }

    private void setNightModePrivate(boolean nightModeEnabled) {
        if (!isReady()) {
            return;
        }
        playerInterface.setNightMode(nightModeEnabled);
    }

    private boolean isReady() {
        return playerInterface != null && ready;
    }

    /**
     * Records every code as playerState before dispatching. Codes with no branch, such as rate
     * changed or jump back, only update that field. Calls arrive on the thread the WebView uses
     * for bridge calls, not the main thread.
     */
    private void handlePlayerState(int playerState, String payload) {
        this.playerState = playerState;
        if(currentTrack != null){
            Log.w(TAG, currentTrack.name);
        }

        switch (playerState) {
            case STATE_TRACK_CHANGED:
                onTrackChanged(payload);
                break;
            case STATE_PLAYING:
            case STATE_PAUSED:
            case STATE_COMPLETED:
            case STATE_RESUME:
            case STATE_INIT:
            case STATE_STOP:
                onPlayingState(playerState, payload);
                break;
            case STATE_DOWNLOAD:
            case STATE_DOWNLOAD_BATCHED:
                onDownload(payload);
                break;
            case STATE_OFFLINE:
                onOffline();
                break;
            case STATE_OPEN_PLAYLIST:
                onOpenPlaylist();
                break;
            case STATE_CHECK:
            case STATE_UNCHECK:
                onCheckState(playerState, payload);
                break;
        }
    }

    /**
     * playingState is updated even before any track is known. Notification and analytics updates
     * need currentTrack. Progress is "0" only when there is no payload; a payload without
     * normalizedProgress yields null. INIT and STOP only update the notification.
     */
    private void onPlayingState(int playerState, String payload) {
        playingState = playerState;

        if (null == currentTrack) {
            return;
        }

        StatePayload statePayloadObj = null;
        String normalizedProgress = "0";
        if (!TextUtils.isEmpty(payload)) {
            Gson gson = new Gson();
            statePayloadObj = gson.fromJson(payload, StatePayload.class);
        }

        if (statePayloadObj != null) {
            normalizedProgress = statePayloadObj.normalizedProgress;
        }

        AudioNotificationManager.updateState(playerState);

        if (playerState == STATE_PAUSED) {
            ExtendedAnalyticsProvider.get().eventAudioPause(currentPlaylist.playlistId, currentTrack.page, currentTrack.section, currentTrack.issueDate, currentTrack.name, normalizedProgress);
        } else if (playerState == STATE_PLAYING) {
            PreferenceUtils.setAudioUser();
            ExtendedAnalyticsProvider.get().eventAudioPlay(currentPlaylist.playlistId, currentTrack.page, currentTrack.section, currentTrack.issueDate, currentTrack.name, normalizedProgress);
        } else if (playerState == ((STATE_COMPLETED))) {
            ExtendedAnalyticsProvider.get().eventAudioComplete(currentPlaylist.playlistId, currentTrack.page, currentTrack.section, currentTrack.issueDate, currentTrack.name, normalizedProgress);
        } else if (playerState == STATE_RESUME) {
            ExtendedAnalyticsProvider.get().eventAudioResume(currentPlaylist.playlistId, currentTrack.page, currentTrack.section, currentTrack.issueDate, currentTrack.name, normalizedProgress);
        }
    }

    /**
     * An empty or missing payload leaves currentTrack unchanged. Otherwise the parsed track
     * replaces it and is passed to the notification and the listener.
     */
    private void onTrackChanged(String payload) {
        TrackChangedPayload trackChangedPayloadObj = null;
        if (!TextUtils.isEmpty(payload)) {
            Gson gson = new Gson();
            trackChangedPayloadObj = gson.fromJson(payload, TrackChangedPayload.class);
        }

        if (trackChangedPayloadObj != null) {
            currentTrack = trackChangedPayloadObj.track;
            AudioNotificationManager.updateTrack(currentTrack);

            if (listener != null) {
                listener.onTrackChanged(trackChangedPayloadObj.track);
            }
        }
    }

    private void onOpenPlaylist() {
        if (listener != null) {
            listener.onOpenPlaylist();
        }
    }

    /**
     * Ids are looked up in the playlist last rendered, and unknown ids are skipped. For example,
     * {"pageId":[3,5]} with both ids present starts two separate DownloadFileTasks, each saving
     * the article's url to its local path.
     */
    private void onDownload(String payload) {
        DownloadPayload downloadPayloadObj = null;
        if (!TextUtils.isEmpty(payload)) {
            Gson gson = new Gson();
            downloadPayloadObj = gson.fromJson(payload, DownloadPayload.class);
        }

        if (downloadPayloadObj == null || downloadPayloadObj.pageIds == null) {
            return;
        }
        Log.d(TAG, "onDownload >> " + downloadPayloadObj.pageIds);

        for (int pageId : downloadPayloadObj.pageIds) {
            AudioArticle audioArticle = currentPlaylist.getArticle(pageId);
            if (audioArticle != null) {
                DownloadFileTask.Listener fileDownloadListener = new DownloadListener(audioArticle);
                DownloadFileTask task = new DownloadFileTask(fileDownloadListener);
                task.execute(audioArticle.url, audioArticle.getLocalPath());
            }
        }

    }

    /**
     * STATE_CHECK marks the article checked and STATE_UNCHECK clears the mark. If the payload
     * lacks pageId, Gson leaves it at 0.
     */
    private void onCheckState(int state, String payload) {
        CheckStatePayload model = null;
        if (!TextUtils.isEmpty(payload)) {
            Gson gson = new Gson();
            model = gson.fromJson(payload, CheckStatePayload.class);
        }

        if (model != null) {
            AudioArticle audioArticle = currentPlaylist.getArticle(model.pageId);
            if (audioArticle != null) {
                audioArticle.setChecked(state == STATE_CHECK);
            }
        }

    }

    private void onOffline() {
        if (listener != null) {
            listener.onOffline();
        }
    }

    public static String getAudioPlayerPath() {
        // Resolves to the app's files directory plus "/audioplayer". loadPlayerLink looks for
        // index.html there.
        return new File(EconomistApplication.getContext().getFilesDir(), "audioplayer").getPath();
    }

    private class TrackChangedPayload {

        @SerializedName("playlistId")
        public String playlistId;

        @SerializedName("track")
        public AudioArticle track;

        @SerializedName("playing")
        public String playing;

    }

    private class StatePayload {

        @SerializedName("playlistId")
        public String playlistId;

        @SerializedName("track")
        public AudioArticle track;

        @SerializedName("playing")
        public Boolean playing;

        @SerializedName("progress")
        public Double progress;

        @SerializedName("normalizedProgress")
        public String normalizedProgress;

    }

    private class CheckStatePayload {

        @SerializedName("playlistId")
        public String playlistId;

        @SerializedName("pageId")
        public int pageId;
    }

    private class DownloadPayload {

        @SerializedName("playlistId")
        public String playlistId;

        /**
         * The page sends the list under the singular key "pageId".
         */
        @SerializedName("pageId")
        public List<Integer> pageIds;
    }

    /**
     * One listener per article download. The constructor sends the download-start event only for
     * the first download after the flag was cleared. The callbacks report progress and results
     * back to the page by article page and playlist id.
     */
    private class DownloadListener implements DownloadFileTask.Listener {

        private final AudioArticle audioArticle;

        public DownloadListener(AudioArticle audioArticle) {
            this.audioArticle = audioArticle;
            if (!hasStartedDownloading) {
                hasStartedDownloading = true;
                ExtendedAnalyticsProvider.get().eventAudioDownloadStart(currentPlaylist != null ? currentPlaylist.playlistId : "", audioArticle.page, audioArticle.section, audioArticle.name, audioArticle.issueDate);
            }
        }

        @Override
        public void onDownloadProgress(float progress) {
            if (playerInterface == null || currentPlaylist == null) {
                return;
            }
            playerInterface.audioDownloading(audioArticle.page, currentPlaylist.playlistId, progress);
        }

        @Override
        public void onDownloadFailed() {
            if (playerInterface == null || currentPlaylist == null) {
                return;
            }
            // Both the analytics event and the page receive the fixed code 0, not a real error
            // code.
            ExtendedAnalyticsProvider.get().eventAudioDownloadError(currentPlaylist.playlistId, audioArticle.page, 0, audioArticle.section, audioArticle.name);
            playerInterface.audioDownloadFailed(audioArticle.page, currentPlaylist.playlistId, 0);
        }

        @Override
        public void onDownloaded() {
            if (playerInterface != null && currentPlaylist != null) {
                playerInterface.audioDownloadCompleted(audioArticle.page, currentPlaylist.playlistId);
            }
            // Removing a URL that is not in the set does nothing. The completion event fires on
            // every finished download while the set is empty, not only on the one that emptied it.
            notDownloaded.remove(audioArticle.url);
            if (notDownloaded.size() == 0) {
                ExtendedAnalyticsProvider.get().eventAudioDownloadComplete(currentPlaylist != null ? currentPlaylist.playlistId : "", audioArticle.page, audioArticle.section, audioArticle.name, audioArticle.issueDate);
            }
        }
    }

    /**
     * JS bridge object
     */
    class PlayerInterface {

        /**
         * Loading a javascript: URL evaluates the command in the current page. Any result is
         * discarded, so each call is one-way.
         */
        private static final String JS_CALL_FORMAT = "javascript:%s";

        private void callJs(String cmd) {
            webView.loadUrl(String.format(JS_CALL_FORMAT, cmd));
        }

        public void play() {
            if (currentTrack != null) {
                ExtendedAnalyticsProvider.get().eventAudioPlayClick(currentPlaylist.playlistId, currentTrack.page, currentTrack.section, currentTrack.name, currentTrack.issueDate);
            }
            callJs("AUDIO.play()");
        }

        public void togglePlay() {
            callJs("AUDIO.isPlaying() ? AUDIO.pause() : AUDIO.play();");
        }

        public void pause() {
            if (currentTrack != null) {
                ExtendedAnalyticsProvider.get().eventAudioPauseClick(currentPlaylist.playlistId, currentTrack.page, currentTrack.section, currentTrack.name, currentTrack.issueDate);
            }
            callJs("AUDIO.pause()");
        }

        public void prev() {
            callJs("AUDIO.prev()");
        }

        public void next() {
            callJs("AUDIO.next()");
        }

        public void toggleRate() {
            if (currentTrack != null) {
                ExtendedAnalyticsProvider.get().eventAudioRateToggleClick(currentPlaylist.playlistId, currentTrack.page, currentTrack.section, currentTrack.name, currentTrack.issueDate);
            }
            callJs("AUDIO.controls.toggleRate()");
        }

        public void renderPlaylist(AudioPlaylist playlist) {
            Log.d(TAG, "renderPlaylist...");
            // The playlist's JSON text is placed into the call as a JavaScript literal argument.
            callJs(String.format("AUDIO.playlist.renderPlaylist(%s)", playlist.toJsonString()));
        }

        public void jumpBack() {
            callJs("AUDIO.jumpBack()");
        }

        public void audioDownloading(int pageId, String playlistId, float progress) {
            // Example: (12, "abc", 0.5f) produces AUDIO.playlist.downloading(12, "abc", 0.5). Only
            // the playlist id is quoted.
            callJs(String.format("AUDIO.playlist.downloading(%s, \"%s\", %s)", pageId, playlistId, progress));
        }

        public void audioDownloadFailed(int pageId, String playlistId, int code) {
            callJs(String.format("AUDIO.playlist.downloadFailed(%s, \"%s\", %s)", pageId, playlistId, code));
        }

        public void audioDownloadCompleted(int pageId, String playlistId) {
            callJs(String.format("AUDIO.playlist.downloaded(%s, \"%s\")", pageId, playlistId));
        }

        public void playTrackById(int trackId) {
            // The second argument is always 0.
            callJs(String.format("AUDIO.playTrackById(%s, 0)", trackId));
        }

        public void setNightMode(boolean nightModeEnabled) {
            // The boolean is sent as 1 or 0 rather than true or false.
            callJs(String.format("AUDIO.setNightMode(%s)", nightModeEnabled ? 1 : 0));
        }

        public void useBatchDownload() {
            callJs("AUDIO.playlist.useBatchDownload()");
        }

        @JavascriptInterface
        public void onPlayerState(int state) {
            Log.d(TAG, String.format("PlayerListener.onPlayerState(%s)", state));
            handlePlayerState(state, null);
        }

        @JavascriptInterface
        public void onPlayerState(int state, String payload) {
            Log.d(TAG, String.format("PlayerListener.onPlayerState(%s)", state));
            handlePlayerState(state, payload);
        }
    }

    /**
     * Holds the lazily created singleton instance of the outer class
     */
    private static class InstanceHolder {

        /**
         * Built when InstanceHolder is first initialised, that is, on the first static call that
         * touches it. JVM class initialisation ensures that exactly one instance is created.
         */
        public static final AudioWebHolder instance = new AudioWebHolder();
    }

    /**
     * onPlayerReady is called from the WebViewClient when a page finishes loading. The other three
     * methods are called from page events on the bridge thread.
     */
    public interface Listener {

        void onPlayerReady();

        void onTrackChanged(AudioArticle track);

        void onOpenPlaylist();

        void onOffline();
    }

    /**
     * These codes are compared with the integers the page passes to onPlayerState, so the values
     * must match what the page sends.
     */
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_INIT = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_TRACK_CHANGED = 3;
    public static final int STATE_RATE_CHANGED = 4;
    public static final int STATE_JUMP_BACK = 5;
    public static final int STATE_OPEN_PLAYLIST = 6;
    public static final int STATE_DOWNLOAD = 7;
    public static final int STATE_COMPLETED = 8;
    public static final int STATE_RESUME = 9;
    public static final int STATE_STOP = 10;
    public static final int STATE_OFFLINE = 11;
    public static final int STATE_CHECK = 12;
    public static final int STATE_UNCHECK = 13;
    public static final int STATE_DOWNLOAD_BATCHED = 14;
}
