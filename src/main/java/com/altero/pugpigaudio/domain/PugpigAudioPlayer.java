/*
 * Holds the audio player's process-wide configuration in static fields and hands it out to the
 * rest of the library. Three hooks start as do-nothing defaults: analytics calls are ignored, UI
 * callbacks do nothing and return null, and notification names are empty. Components can therefore
 * call the getters before the host app supplies its own objects through setUp, setAnalyticsManager
 * or setUIEventListener. setUp must run before getContext or getApplicationName, because those
 * dereference the context delegate that only setUp assigns. populateViewWithMiniPlayer is the
 * entry point for embedding the mini player in a host layout.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.ServiceNotificationDelegate;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.RunnableWith;

public class PugpigAudioPlayer {
    /**
     * Set through {@link #setUp(ContextDelegate, String, ServiceNotificationDelegate)}.
     */
    public static String applicationId = "";


    //region Interfaces
    public interface ContextDelegate {
        Context getContext();
    }
    //endregion

    //region Properties

    private static ContextDelegate applicationContextDelegate;
    /**
     * Default analytics sink in which every track call is a no-op, so events raised before
     * setAnalyticsManager is called are discarded.
     */
    private static AudioPlayerAnalytics analyticsManager = new AudioPlayerAnalytics() {
        @Override
        public void trackAudioAddToQueue(@NonNull final AudioItem audioItem) {

        }

        @Override
        public void trackAudioClear() {

        }

        @Override
        public void trackAudioOfflineToggle(final boolean selected) {

        }

        @Override
        public void trackAudioPause(@NonNull final AudioItem audioItem, final long pauseTime, final long seekTime) {

        }

        @Override
        public void trackAudioPlay(@NonNull final AudioItem audioItem, final long playTime, final long seekTime) {

        }

        @Override
        public void trackAudioPlayerAppear(final Activity activity) {

        }

        @Override
        public void trackAudioSkipNext(@NonNull final AudioItem audioItem, final long skipTime, final long seekTime) {

        }

        @Override
        public void trackAudioSkipPrevious(@NonNull final AudioItem audioItem, final long skipTime, final long seekTime) {

        }

        @Override
        public void trackAudioStartedPlaying(@NonNull final AudioItem audioItem, final long playTime, final long seekTime) {

        }

        @Override
        public void trackAudioTrackComplete(@NonNull final AudioItem audioItem, final long completeTime) {

        }
    };
    /**
     * Default UI hooks in which callbacks do nothing and every getter returns null, so a null
     * fallback image, dialog text, pending intent or header subtitle means the host supplied
     * nothing.
     */
    private static UIEventListener uiEventListener = new UIEventListener() {
        @Override
        public void onAudioPlayerCreated(final AudioPlayerFragment audioPlayerFragment) {

        }

        @Override
        public void onOpenAudioPlayer(final Context context) {

        }

        @Override
        public void retrieveBitmapFromUri(final String uri, final Size size, final RunnableWith<Bitmap> completion) {
            // Completes at once with a null Bitmap so that a caller waiting on the completion
            // still proceeds.
            completion.run(null);
        }

        @Override
        public void onMiniAudioPlayerCreated(final MiniAudioPlayerFragment miniAudioPlayerFragment) {

        }

        @Override
        public void onPlaybackRateUpdated(final MaterialButton playbackRateButton, final float playbackRate) {

        }

        @Override
        public void onActionsBottomSheetCreated(final AudioActionsBottomSheet audioActionsBottomSheet) {

        }

        @Override
        public void onActionsPopupCreated(final AudioActionsPopupWindow audioActionsPopupWindow) {

        }

        @Override
        public void onEmptyQueueCreated(final AudioItemAdapter.EmptyQueueHolder emptyQueueHolder) {

        }

        @Override
        public void onQueuedAudioCreated(final AudioViewHolder audioViewHolder) {

        }

        @Override
        public void onQueueHeaderCreated(final QueueHeaderViewHolder queueHeaderViewHolder) {

        }

        @Override
        public void onHistoryAudioCreated(final AudioViewHolder audioViewHolder) {

        }

        @Override
        public void onHistoryHeaderCreated(final HistoryHeaderViewHolder queueHeaderViewHolder) {

        }

        @Override
        public Drawable getFallbackNowPlayingImage() {
            return null;
        }

        @Override
        public Drawable getFallbackNowPlayingMiniImage() {
            return null;
        }

        @Override
        public Drawable getFallbackAudioViewHolderImage() {
            return null;
        }

        @Override
        public AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText() {
            return null;
        }

        @Override
        public AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText() {
            return null;
        }

        @Override
        public void handleUrl(final Context context, final String userDefinedUrl) {

        }

        @Override
        public PendingIntent getAudioNotificationPendingIntent() { return null; }

        @Override
        public String getQueuedHeaderSubtitle(final int queueLength, final String playTime) {
            return null;
        }
    };

    /**
     * Default notification hooks return empty channel names, icon id 0 and no fallback bitmap;
     * setUp replaces this with whatever delegate it is given.
     */
    private static ServiceNotificationDelegate serviceNotificationDelegate = new ServiceNotificationDelegate() {
        @Override
        public String getAudioPlayerChannelName() {
            return "";
        }

        @Override
        public String getDownloaderChannelName() {
            return "";
        }

        @Override
        public int getSmallIcon() {
            return 0;
        }

        @Override
        public Bitmap getFallbackImage() {
            return null;
        }
    };

    //endregion

    //region Actions
    public static AudioPlayerAnalytics getAnalyticsManager() {
        return analyticsManager;
    }

    public static String getApplicationName() {
        Context context = applicationContextDelegate.getContext();
        // Returns null instead of failing when the delegate has no Context to give.
        if (context == null)
            return null;
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a literal rather than a string resource, so
        // nonLocalizedLabel is used; otherwise the resource is resolved for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static Context getContext() {
        return applicationContextDelegate.getContext();
    }

    public static ServiceNotificationDelegate getServiceNotificationDelegate() {
        return serviceNotificationDelegate;
    }

    public static UIEventListener getUIEventListener() {
        return uiEventListener;
    }

    /**
     * Places a {@link MiniAudioPlayerFragment} into the given container view.
     */
    public static void populateViewWithMiniPlayer(final int containerViewId, final FragmentManager fragmentManager) {
        // commit() attaches the fragment on a later main-thread pass, and it throws if the
        // FragmentManager has already saved its state.
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replaces the container's content with a fresh mini player instance on every call.
        transaction.replace(containerViewId, new MiniAudioPlayerFragment());
        transaction.commit();
    }

    public static void setAnalyticsManager(final AudioPlayerAnalytics audioPlayerAnalytics) {
        // Replaces the current sink; every later getAnalyticsManager call returns this object.
        analyticsManager = audioPlayerAnalytics;
    }

    public static void setUIEventListener(final UIEventListener uiEventListener) {
        // Qualified by the class name because the parameter shadows the static field.
        PugpigAudioPlayer.uiEventListener = uiEventListener;
    }

    /**
     * Initialise the audio player with a context and an application id.
     * @param applicationContextDelegate to be provided by the instantiating application in order to be able to access internal resources
     * @param applicationId the id of the application where the player was built in
     *
     * @see PugpigAudioPlayer#applicationId
     */
    public static void setUp(@NonNull final ContextDelegate applicationContextDelegate, @NonNull final String applicationId, final ServiceNotificationDelegate serviceNotificationDelegate) {
        // The delegate and id are stored before the initialise calls below, so both run with them
        // already in place.
        PugpigAudioPlayer.applicationContextDelegate = applicationContextDelegate;
        PugpigAudioPlayer.applicationId = applicationId;

        // Overwrites the default notification delegate with whatever is passed in.
        PugpigAudioPlayer.serviceNotificationDelegate = serviceNotificationDelegate;

        // Calling setUp again re-runs both initialisations.
        AudioPlayerCache.initialise();
        AudioDownloadManager.initialise();
    }
    //endregion
}
