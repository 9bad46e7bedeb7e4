/*
 * Keeps one media-playback notification for the audio player in step with the current track, the
 * play state and the cover art. Static entry points forward to a single lazily built instance.
 * That instance holds the current AudioNotification, which carries the track, the last state and
 * the broadcast PendingIntents for the buttons, along with the loaded cover bitmap. updateTrack
 * has to run before updateState, because updateState does nothing while no notification exists,
 * and hide clears it again. From Jelly Bean on, the notification is drawn with custom RemoteViews
 * layouts; below that, a MediaStyle notification with standard actions is used. Button taps
 * broadcast the ACTION_ constants to a receiver registered with getActionsIntentFilter.
 */
package com.altero.pugpig.ui.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import uk.co.priraro.application.EconomistApplication;

import java.net.URL;

import uk.co.priraro.R;

public final class AudioNotificationManager {

  /**
   * Per-notification data: the track shown, the last player state, and one PendingIntent per
   * button, created once and reused on every redraw.
   */
  protected static class AudioNotification {
    /**
     * A fixed id, so every notify call replaces the same notification and cancel removes it.
     */
    public static final int ID = 1001;

    public PendingIntent contentPendingIntent;
    public PendingIntent playPendingIntent;
    public PendingIntent pausePendingIntent;
    public PendingIntent prevPendingIntent;
    public PendingIntent nextPendingIntent;
    public PendingIntent jumpBackPendingIntent;
    public PendingIntent dismissPendingIntent;

    public AudioArticle track;
    /**
     * Compared against STATE_PLAYING and STATE_RESUME to choose Pause or Play controls and to
     * decide whether the notification is ongoing.
     */
    public int state;

    /**
     * All PendingIntents are built up front. The broadcast ones share request code 0 but differ in
     * action, so the system keeps them as distinct PendingIntents; with flags 0, an existing
     * matching PendingIntent is returned rather than replaced.
     */
    AudioNotification(Context ctx, AudioArticle trk) {
      track = trk;
      state = AudioWebHolder.STATE_PAUSED;

      // Tapping the notification body opens AppToFrontActivity with
      // FLAG_ACTIVITY_BROUGHT_TO_FRONT, using request code 10.
      Intent newIntent = new Intent(ctx, AppToFrontActivity.class);
      newIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      this.contentPendingIntent =
              PendingIntent.getActivity(ctx, 10, newIntent, 0);

      // Only the action string identifies these intents; no component is set, so they reach
      // whichever receiver is registered with the filter from getActionsIntentFilter.
      Intent playIntent = new Intent(ACTION_PLAY);
      this.playPendingIntent =
              PendingIntent.getBroadcast(ctx, 0, playIntent, 0);

      Intent pauseIntent = new Intent(ACTION_PAUSE);
      this.pausePendingIntent =
              PendingIntent.getBroadcast(ctx, 0, pauseIntent, 0);

      Intent prevIntent = new Intent(ACTION_PREV);
      this.prevPendingIntent =
              PendingIntent.getBroadcast(ctx, 0, prevIntent, 0);

      Intent nextIntent = new Intent(ACTION_NEXT);
      this.nextPendingIntent =
              PendingIntent.getBroadcast(ctx, 0, nextIntent, 0);

      Intent jumpBackIntent = new Intent(ACTION_JUMP_BACK);
      this.jumpBackPendingIntent =
              PendingIntent.getBroadcast(ctx, 0, jumpBackIntent, 0);

      Intent dismissIntent = new Intent(ACTION_DISMISS);
      this.dismissPendingIntent =
              PendingIntent.getBroadcast(ctx, 0, dismissIntent, 0);
    }
  }

  /**
   * Action strings carried by the button broadcasts; getActionsIntentFilter lists all six, so a
   * new action must be added in both places.
   */
  public static final String ACTION_PLAY  = "uk.co.priraro.audio.ACTION_PLAY";
  public static final String ACTION_PAUSE = "uk.co.priraro.audio.ACTION_PAUSE";
  public static final String ACTION_PREV  = "uk.co.priraro.audio.ACTION_PREV";
  public static final String ACTION_NEXT  = "uk.co.priraro.audio.ACTION_NEXT";
  public static final String ACTION_JUMP_BACK  = "uk.co.priraro.audio.ACTION_JUMP_BACK";
  public static final String ACTION_DISMISS  = "uk.co.priraro.audio.ACTION_DISMISS";

  private static final String TAG = "AudioNotificationMng";

  /**
   * Holder-class idiom: the instance is built on the first static call that touches
   * InstanceHolder, and JVM class initialization runs the constructor once.
   */
  private static class InstanceHolder {
    public static final AudioNotificationManager instance = new AudioNotificationManager();
  }

  private NotificationManagerCompat notificationManager;
  /**
   * Null until updateTrack runs and again after hide; the update and getCurrentNotification paths
   * check it before use.
   */
  private AudioNotification audioNotification; // the currently showing audio notification

  /**
   * The last URL requested; a later call with an equal URL skips the reload.
   */
  private URL coverImageUrl;
  /**
   * Filled asynchronously by Glide; while it is null the layouts keep their default image.
   */
  private Bitmap coverImage;

  private Context context;

  /**
   * Starts loading the cover at url; when it arrives, any notification being shown is redrawn with
   * it.
   */
  public static void setCoverImageUrl(URL url) {
    InstanceHolder.instance.setCoverImageUrlPrivate(url);
  }

  /**
   * Removes the notification and forgets its track and state.
   */
  public static void hide() {
    InstanceHolder.instance.hidePrivate();
  }

  /**
   * Creates or updates the notification for track and keeps the stored state, but the buttons are
   * drawn for a fixed state; call updateState afterwards so they match the player.
   */
  public static void updateTrack(AudioArticle track) {
    Log.d(TAG, "updateTrack" + track);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      InstanceHolder.instance.showPrivate(track);
    } else {
      InstanceHolder.instance.showPrivateCompat(track);
    }
  }

  /**
   * Redraws with the new player state; if updateTrack has not run since the last hide, it only
   * logs a warning.
   */
  public static void updateState(int state) {
    Log.d(TAG, "updateState" + state);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      InstanceHolder.instance.updateStatePrivate(state);
    } else {
      InstanceHolder.instance.updateStatePrivateCompat(state);
    }
  }

  /**
   * Builds a fresh Notification from the stored fields without posting it; if nothing is shown,
   * the result carries only the icon and flags.
   */
  public static Notification getCurrentNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      return InstanceHolder.instance.getCurrentNotificationPrivate();
    }
    return InstanceHolder.instance.getCurrentNotificationPrivateCompat();
  }

  /**
   * Returns a new filter holding every ACTION_ constant, for registering the receiver that handles
   * the button broadcasts.
   */
  public static IntentFilter getActionsIntentFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_PLAY);
    filter.addAction(ACTION_PAUSE);
    filter.addAction(ACTION_PREV);
    filter.addAction(ACTION_NEXT);
    filter.addAction(ACTION_JUMP_BACK);
    filter.addAction(ACTION_DISMISS);
    return filter;
  }

  private AudioNotificationManager() {
    init();
  }

  /**
   * On Android 8.0+ the channel must exist before any notify call, so it is created when the
   * singleton is first built.
   */
  private void init() {
    context = EconomistApplication.getContext();

    notificationManager = NotificationManagerCompat.from(context);

    createNotificationChannel();
  }

  /**
   * Creating a channel whose id already exists does not recreate it, so running this at each start
   * leaves an existing channel in place.
   */
  private void createNotificationChannel() {
    // Android 8.0 Oreo introduced notification Channels
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = context.getString(R.string.notification_channel_name);
      String id = context.getString(R.string.notification_channel_id);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;

      NotificationChannel mChannel = new NotificationChannel(id, name, importance);
      // This is the platform NotificationManager, which shadows the compat field; getSystemService
      // can return null, hence the check.
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(mChannel);
      }
    }
  }

  /**
   * After this, updateState and getCurrentNotification see null, and the next updateTrack builds a
   * new AudioNotification with its state reset to paused.
   */
  private void hidePrivate() {
    notificationManager.cancel(AudioNotification.ID);
    audioNotification = null;
  }

  /**
   * Shows (or updates) the notification for the given track. If the notification is already being
   * shown, it will be updated with the info for the given track.
   */
  private void showPrivateCompat(AudioArticle track) {
    // Reusing the existing object keeps its PendingIntents and last state; only the track changes.
    if (audioNotification == null) {
      audioNotification = new AudioNotification(context, track);
    } else {
      audioNotification.track = track;
    }

    // Pre-Jelly Bean path: plain title and text in a MediaStyle whose compact view shows action
    // indices 0, 1 and 2, which are the prev, play and next actions added below in that order. It
    // is always ongoing and always offers Play, whatever the state.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
            .setContentText(track.flyTitle)
            .setContentTitle(track.name)
            .setColor(context.getResources().getColor(R.color.economist_black))
            .setSmallIcon(uk.co.priraro.R.drawable.audio_headphones)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2));

    notificationBuilder.setContentIntent(audioNotification.contentPendingIntent);

    notificationBuilder.addAction(createAction(R.drawable.audio_previous, null, audioNotification.prevPendingIntent));
    notificationBuilder.addAction(createAction(R.drawable.audio_play, null, audioNotification.playPendingIntent));
    notificationBuilder.addAction(createAction(R.drawable.audio_next, null, audioNotification.nextPendingIntent));

    // The same id replaces any earlier notification, and setOnlyAlertOnce keeps repeated posts
    // from alerting again.
    notificationManager.notify(AudioNotification.ID, notificationBuilder.build());
  }

  /**
   * Shows (or updates) the notification for the given track. If the notification is already being
   * shown, it will be updated with the info for the given track.
   */
  private void showPrivate(AudioArticle track) {
    if (audioNotification == null) {
      audioNotification = new AudioNotification(context, track);
    } else {
      audioNotification.track = track;
    }

    // Both layouts receive the literal state 1 rather than audioNotification.state, so which
    // play/pause button appears depends on how 1 compares with STATE_PLAYING and STATE_RESUME. The
    // notification is always ongoing here and has no delete intent.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
            .setCustomContentView(getContentView(audioNotification.track, 1))
            .setCustomBigContentView(getContentBigView(audioNotification.track, 1))
            .setSmallIcon(R.drawable.audio_headphones)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true);

    notificationBuilder.setContentIntent(audioNotification.contentPendingIntent);

    notificationManager.notify(AudioNotification.ID, notificationBuilder.build());
  }

  /**
   * Updates the notification with the given state. This should be called when the player
   * transitions from one state to another. For example, if we were previously stopped
   * and are now playing, the notification should be updated to show an "Pause" action.
   *
   * @param state The new player state.
   */
  private void updateStatePrivateCompat(int state) {
    Log.d(TAG, "updateState " + state);
    if (audioNotification == null) {
      Log.w(TAG, "AudioNotification is null!");
      return; // notification is not being shown
    }

    // The state is stored before the build so that getCurrentNotification and cover-image redraws
    // use the same value.
    audioNotification.state = state;

    // The notification is rebuilt from scratch each time; only what AudioNotification holds
    // carries over between builds.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
            .setContentText(audioNotification.track.flyTitle)
            .setContentTitle(audioNotification.track.name)
            .setColor(context.getResources().getColor(R.color.economist_black))
            .setSmallIcon(uk.co.priraro.R.drawable.audio_headphones)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2));

    notificationBuilder.setContentIntent(audioNotification.contentPendingIntent);

    // Actions are added as prev, play/pause, next, so compact indices 0, 1 and 2 cover all three.
    notificationBuilder.addAction(createAction(R.drawable.audio_previous, null, audioNotification.prevPendingIntent));

    // states 2 and 9 keep the notification ongoing and offer "Pause"
    if (state == AudioWebHolder.STATE_PLAYING || state == AudioWebHolder.STATE_RESUME) {
      notificationBuilder.setOngoing(true);
      notificationBuilder.addAction(createAction(R.drawable.audio_pause, null, audioNotification.pausePendingIntent));
    } else {
      // When not playing, the user can swipe the notification away, and doing so broadcasts
      // ACTION_DISMISS through the delete intent.
      notificationBuilder.setOngoing(false);
      notificationBuilder.setDeleteIntent(audioNotification.dismissPendingIntent);
      notificationBuilder.addAction(createAction(R.drawable.audio_play, null, audioNotification.playPendingIntent));
    }
    notificationBuilder.addAction(createAction(R.drawable.audio_next, null, audioNotification.nextPendingIntent));

    notificationManager.notify(AudioNotification.ID, notificationBuilder.build());
  }

  /**
   * Updates the notification with the given state. This should be called when the player
   * transitions from one state to another. For example, if we were previously stopped
   * and are now playing, the notification should be updated to show an "Pause" action.
   *
   * @param state The new player state.
   */
  private void updateStatePrivate(int state) {
    Log.d(TAG, "updateState " + state);
    if (audioNotification == null) {
      Log.w(TAG, "AudioNotification is null!");
      return; // notification is not being shown
    }

    audioNotification.state = state;

    // The same state picks the play/pause button inside the custom layouts, so the button and the
    // ongoing flag stay in step.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
            .setCustomContentView(getContentView(audioNotification.track, state))
            .setCustomBigContentView(getContentBigView(audioNotification.track, state))
            .setSmallIcon(R.drawable.audio_headphones)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true);

    notificationBuilder.setContentIntent(audioNotification.contentPendingIntent);

    if (state == AudioWebHolder.STATE_PLAYING || state == AudioWebHolder.STATE_RESUME) {
      notificationBuilder.setOngoing(true);
    } else {
      notificationBuilder.setOngoing(false);
      notificationBuilder.setDeleteIntent(audioNotification.dismissPendingIntent);
    }

    notificationManager.notify(AudioNotification.ID, notificationBuilder.build());
  }

  /**
   * Get current notification
   */
  private Notification getCurrentNotificationPrivateCompat() {
    // Follows updateStatePrivateCompat but posts nothing; when audioNotification is null the
    // result has no text, content intent or actions.
    NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
            .setColor(context.getResources().getColor(R.color.economist_black))
            .setSmallIcon(uk.co.priraro.R.drawable.audio_headphones)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2));

    if (audioNotification != null) {
      notificationBuilder.setContentText(audioNotification.track.flyTitle);
      notificationBuilder.setContentTitle(audioNotification.track.name);

      notificationBuilder.setContentIntent(audioNotification.contentPendingIntent);

      // Here actions are added as next, prev, then play/pause, and compact indices 0, 1 and 2 show
      // them in that order.
      notificationBuilder.addAction(createAction(R.drawable.audio_next, null, audioNotification.nextPendingIntent));
      notificationBuilder.addAction(createAction(R.drawable.audio_previous, null, audioNotification.prevPendingIntent));

      if (audioNotification.state == AudioWebHolder.STATE_PLAYING || audioNotification.state == AudioWebHolder.STATE_RESUME) {
        notificationBuilder.setOngoing(true);
        notificationBuilder.addAction(createAction(R.drawable.audio_pause, null, audioNotification.pausePendingIntent));
      } else {
        notificationBuilder.setOngoing(false);
        notificationBuilder.setDeleteIntent(audioNotification.dismissPendingIntent);
        notificationBuilder.addAction(createAction(R.drawable.audio_play, null, audioNotification.playPendingIntent));
      }
    }
    return notificationBuilder.build();
  }

  /**
   * Get current notification
   */
  private Notification getCurrentNotificationPrivate() {
    // Follows updateStatePrivate using the stored state, but posts nothing.
    NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
            .setSmallIcon(R.drawable.audio_headphones)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true);
    if (audioNotification != null) {
      notificationBuilder.setCustomContentView(getContentView(audioNotification.track, audioNotification.state));
      notificationBuilder.setCustomBigContentView(getContentBigView(audioNotification.track, audioNotification.state));

      notificationBuilder.setContentIntent(audioNotification.contentPendingIntent);

      if (audioNotification.state == AudioWebHolder.STATE_PLAYING || audioNotification.state == AudioWebHolder.STATE_RESUME) {
        notificationBuilder.setOngoing(true);
      } else {
        notificationBuilder.setOngoing(false);
        notificationBuilder.setDeleteIntent(audioNotification.dismissPendingIntent);
      }
    }
    return notificationBuilder.build();

  }

  /**
   * Fills the compact layout. It dereferences audioNotification for the button intents, which is
   * safe only because every caller has created it or checked it first.
   */
  private RemoteViews getContentView(AudioArticle track, int state) {
    RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.audio_notification_content);

    customView.setTextViewText(R.id.title, track.name);

    // TextUtils.isEmpty treats null and "" alike. For example, a track with flyTitle "" shows its
    // section as the subtitle.
    if (!TextUtils.isEmpty(track.flyTitle)) {
      customView.setTextViewText(R.id.subtitle, track.flyTitle);
    } else {
      // show the section
      customView.setTextViewText(R.id.subtitle, track.section);
    }

    if (coverImage != null) {
      customView.setImageViewBitmap(R.id.image, coverImage);
    }

    customView.setOnClickPendingIntent(R.id.prev_btn, audioNotification.prevPendingIntent);

    // A playing or resumed state shows Pause wired to pausePendingIntent; any other state shows
    // Play wired to playPendingIntent.
    if (state == AudioWebHolder.STATE_PLAYING || state == AudioWebHolder.STATE_RESUME) {
      customView.setImageViewResource(R.id.play_pause_btn, R.drawable.audio_pause);
      customView.setOnClickPendingIntent(R.id.play_pause_btn, audioNotification.pausePendingIntent);
    } else {
      customView.setImageViewResource(R.id.play_pause_btn, R.drawable.audio_play);
      customView.setOnClickPendingIntent(R.id.play_pause_btn, audioNotification.playPendingIntent);
    }

    customView.setOnClickPendingIntent(R.id.next_btn, audioNotification.nextPendingIntent);

    return customView;
  }

  /**
   * Works like getContentView on the expanded layout, which also binds the jump-back button.
   */
  private RemoteViews getContentBigView(AudioArticle track, int state) {
    RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.audio_notification_content_big);

    customView.setTextViewText(R.id.title, track.name);

    if (!TextUtils.isEmpty(track.flyTitle)) {
      customView.setTextViewText(R.id.subtitle, track.flyTitle);
    } else {
      // show the section
      customView.setTextViewText(R.id.subtitle, track.section);
    }

    if (coverImage != null) {
      customView.setImageViewBitmap(R.id.image, coverImage);
    }

    customView.setOnClickPendingIntent(R.id.jump_btn, audioNotification.jumpBackPendingIntent);
    customView.setOnClickPendingIntent(R.id.prev_btn, audioNotification.prevPendingIntent);

    if (state == AudioWebHolder.STATE_PLAYING || state == AudioWebHolder.STATE_RESUME) {
      customView.setImageViewResource(R.id.play_pause_btn, R.drawable.audio_pause);
      customView.setOnClickPendingIntent(R.id.play_pause_btn, audioNotification.pausePendingIntent);
    } else {
      customView.setImageViewResource(R.id.play_pause_btn, R.drawable.audio_play);
      customView.setOnClickPendingIntent(R.id.play_pause_btn, audioNotification.playPendingIntent);
    }

    customView.setOnClickPendingIntent(R.id.next_btn, audioNotification.nextPendingIntent);

    return customView;
  }

  /**
   * A null title gives icon-only actions.
   */
  private NotificationCompat.Action createAction(int icon, CharSequence title, PendingIntent intent) {
    return new NotificationCompat.Action.Builder(icon, title, intent).build();
  }

  /**
   * coverImageUrl is set before the load finishes, so a second call with the same url during
   * loading starts no new load. A failed load leaves the previous bitmap in place.
   */
  private void setCoverImageUrlPrivate(URL url) {
    if (!url.equals(coverImageUrl)) {
      coverImageUrl = url;
      Glide.with(context)
              .asBitmap()
              .load(url)
              .into(new SimpleTarget<Bitmap>(100,100) {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                  setCoverImage(bitmap);
                }
              });
    }
  }

  /**
   * The redraw goes through updateState with the stored state, because that path rebuilds the
   * layouts with coverImage; nothing is redrawn when no notification is shown. The compat layout
   * draws no image, so there the redraw only reposts the notification.
   */
  private void setCoverImage(Bitmap bitmap) {
    coverImage = bitmap;
    if (audioNotification != null) {
      // redraw notification
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        InstanceHolder.instance.updateStatePrivate(audioNotification.state);
      } else {
        InstanceHolder.instance.updateStatePrivateCompat(audioNotification.state);
      }
    }
  }

}
