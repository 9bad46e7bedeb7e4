/*
 * Shows the player's notification and turns taps on its buttons into calls on the player. It binds
 * to PlayerService on creation and, once connected, registers playerCallback so that track loads
 * and pauses redraw the notification. Taps arrive as intents carrying one of the four ACTION
 * strings, built by getPendingIntent. onStartCommand forwards them through IPlayerAccess, or holds
 * the latest one until the binding completes and then re-delivers it to itself. createNotification
 * is static and also starts this service, so the binding exists while the notification is shown.
 */
package uk.co.priraro.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import uk.co.priraro.R;

public class NotificationPlayerService extends Service {

	/**
	 * A fixed id, so each notify replaces the one notification instead of adding another.
	 */
	private static final int NOTIFICATION_PLAYER_ID = R.id.notification_icon;
	private static final String TAG = NotificationPlayerService.class.getSimpleName();
	private static final String PACKAGE_NAME = NotificationPlayerService.class.getPackage()
			.getName();

	/**
	 * Action names are prefixed with the package name so they do not clash with other apps'
	 * actions.
	 */
	public static final String ACTION_PLAY_PREVIOUS = PACKAGE_NAME + ".PLAY_PREVIOUS";
	public static final String ACTION_PAUSE = PACKAGE_NAME + ".PAUSE";
	public static final String ACTION_PLAY = PACKAGE_NAME + ".PLAY";
	public static final String ACTION_PLAY_NEXT = PACKAGE_NAME + ".PLAY_NEXT";

	private IPlayerAccess playerInterface;
	/**
	 * Only the latest action is held; an earlier pending action is overwritten.
	 */
	private String pendingAction;

	/**
	 * Returns null, so the service cannot be bound; it is driven only through startService.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		final Intent intent = new Intent(getApplicationContext(), PlayerService.class);
		// Binding completes asynchronously. Until onServiceConnected runs, playerInterface is null
		// and the latest incoming action is held until then.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		final String action = intent.getAction();
		if (playerInterface != null) {
			try {
				Log.d(TAG, "action :" + action);
				if (ACTION_PLAY_PREVIOUS.equals(action)) {
					playerInterface.loadPrevious();
				} else if (ACTION_PLAY.equals(action)) {
					playerInterface.play();
					final String songTitle = playerInterface.getSongTitle();
					final String songHeadline = playerInterface.getSongHeadline();
					createNotification(this, true, songTitle, songHeadline);
				} else if (ACTION_PAUSE.equals(action)) {
					playerInterface.pause();
					dismissNotification(this);
				} else if (ACTION_PLAY_NEXT.equals(action)) {
					playerInterface.loadNext();
				}
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		} else if (action != null) {
			pendingAction = action;
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			try {
				Log.d(TAG, "service connected");
				playerInterface = IPlayerAccess.Stub.asInterface(service);
				playerInterface.setNotificationCallback(playerCallback);
				if (pendingAction != null) {
					startService(new Intent(NotificationPlayerService.this,
							NotificationPlayerService.class).setAction(pendingAction));
					pendingAction = null;
				}
			} catch (final Exception ex) {
				Log.e(TAG, "Error initializing the playerInterface", ex);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {

		}
	};

	/**
	 * Of these callbacks, isPaused and onSongLoaded redraw the notification with titles fetched
	 * back from the player; the others do nothing.
	 */
	private final IPlayerResponse.Stub playerCallback = new IPlayerResponse.Stub() {

		@Override
		public void isStarted() throws RemoteException {
		}

		// Shows the paused layout, whose play button sends ACTION_PLAY.
		@Override
		public void isPaused() throws RemoteException {
			Log.d(TAG, "callback is paused: ");
			final String songTitle = playerInterface.getSongTitle();
			final String songHeadline = playerInterface.getSongHeadline();
			createNotification(NotificationPlayerService.this, false, songTitle, songHeadline);
		}

		@Override
		public void isCompleted() throws RemoteException {
		}

		@Override
		public void nextSong() throws RemoteException {

		}

		@Override
		public void previousSong() throws RemoteException {
		}

		@Override
		public void isStopped() throws RemoteException {
		}

		@Override
		public void isReset() throws RemoteException {
		}

		// Shows the playing layout, even when the track was only queued by setPlayList and not
		// started.
		@Override
		public void onSongLoaded(final int position) throws RemoteException {
			final String songTitle = playerInterface.getSongTitle();
			final String songHeadline = playerInterface.getSongHeadline();
			createNotification(NotificationPlayerService.this, true, songTitle, songHeadline);
		}
	};

	/**
	 * A null context is ignored.
	 */
	public static void dismissNotification(final Context context) {
		if (context != null) {
			final NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NOTIFICATION_PLAYER_ID);
		}
	}

	public static void createNotification(final Context context, final boolean isPlaying,
			final String songTitle, final String songHeadline) {
		// Ensures this service is running, so it can bind to the player and receive the button
		// intents.
		context.startService((new Intent(context, NotificationPlayerService.class)));

		final RemoteViews remoteView = getRemoteViews(context, isPlaying);
		final Notification.Builder builder = new Notification.Builder(context);

		// A null or empty title moves the headline into the title slot and leaves the second line
		// blank.
		if (songTitle != null && !(songTitle.equalsIgnoreCase(""))) {
			remoteView.setTextViewText(R.id.notification_title, songTitle);
			remoteView.setTextViewText(R.id.notification_headline, songHeadline);
		} else {
			remoteView.setTextViewText(R.id.notification_title, songHeadline);
			remoteView.setTextViewText(R.id.notification_headline, "");
		}
		builder.setSmallIcon(R.drawable.ic_audio_headphones_default)//
				.setWhen(System.currentTimeMillis())//
				.setContent(remoteView);

		final PendingIntent pendingIntent = getPendingIntent(context, ACTION_PAUSE,
				R.id.notification_pause_button);
		// Swiping the notification away sends ACTION_PAUSE, which pauses playback.
		builder.setDeleteIntent(pendingIntent);
		final Notification notification = builder.getNotification();

		final NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_PLAYER_ID, notification);
	}

	/**
	 * The playing layout wires its pause button to ACTION_PAUSE, and the paused layout wires its
	 * play button to ACTION_PLAY; both layouts get previous and next.
	 */
	private static RemoteViews getRemoteViews(final Context context, final boolean isPlaying) {

		RemoteViews remoteView = null;
		PendingIntent pending;
		// layout is set depending upon the playing state of the notification manager
		if (isPlaying == true) {
			remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_playing);
			pending = getPendingIntent(context, ACTION_PAUSE, R.id.notification_pause_button);
			remoteView.setOnClickPendingIntent(R.id.notification_pause_button, pending);
		} else {
			remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_paused);
			pending = getPendingIntent(context, ACTION_PLAY, R.id.notification_pause_button);
			remoteView.setOnClickPendingIntent(R.id.notification_play_button, pending);
		}

		pending = getPendingIntent(context, NotificationPlayerService.ACTION_PLAY_PREVIOUS,
				R.id.notification_previous_button);
		remoteView.setOnClickPendingIntent(R.id.notification_previous_button, pending);
		pending = getPendingIntent(context, NotificationPlayerService.ACTION_PLAY_NEXT,
				R.id.notification_next_button);
		remoteView.setOnClickPendingIntent(R.id.notification_next_button, pending);

		return remoteView;
	}

	/**
	 * The button id is the request code, so each button gets its own PendingIntent;
	 * FLAG_UPDATE_CURRENT updates an existing one in place.
	 */
	private static PendingIntent getPendingIntent(final Context context, final String action,
			final int notificationButtonId) {
		final Intent intent = new Intent(context, NotificationPlayerService.class);
		intent.setAction(action);
		final PendingIntent pendingIntent = PendingIntent.getService(context, notificationButtonId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
}
