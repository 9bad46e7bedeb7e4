/*
 * Exposes one MusicPlayer to bound clients through an IPlayerAccess binder, and most binder
 * methods pass straight through to the player. onCreate fetches the player and registers two
 * receivers. One is for PHONE_STATE broadcasts, which switches on a call-state listener that
 * pauses playback during calls and resumes it afterwards. The other is for widget button requests,
 * which drive the same player. onDestroy undoes these registrations, and the home-screen widget is
 * kept in step on the call, isPlaying and widget paths.
 */
package uk.co.priraro.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import uk.co.priraro.util.Log;
import uk.co.priraro.widget.AudioPlayerWidget;
import uk.co.priraro.widget.WidgetRequestReceiver;

public class PlayerService extends Service {

	public static final int POSITION_CHANGED = 999, COMPLETED_TRACK = 998, PAUSED = 997;

	/**
	 * Call-state listening only starts once the first broadcast matching this filter reaches the
	 * receiver.
	 */
	private static final IntentFilter PHONE_STATE_FILTER = new IntentFilter("android.intent.action.PHONE_STATE");
	/**
	 * Widget buttons reach widgetReceiver through broadcasts with the action "update".
	 */
	private static final IntentFilter WIDGET_REQUEST_FILTER = new IntentFilter("update");

	private static final String TAG = PlayerService.class.getSimpleName();

	private Cursor cursor;

	private MusicPlayer player;
	private Uri uri;
	/**
	 * One shared instance, so every listen() call registers the same object, and the LISTEN_NONE
	 * call in onDestroy removes exactly that registration.
	 */
	private final PlayerPhoneStateListener phoneListener = new PlayerPhoneStateListener();

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after all clients have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// The player is fetched with the application context rather than the service itself.
		this.player = MusicPlayer.getInstance(getApplicationContext());
		registerReceiver(receiver, PHONE_STATE_FILTER);
		registerReceiver(widgetReceiver, WIDGET_REQUEST_FILTER);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it; the start intent
		// itself is not read.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The cursor field is only closed here if something has set it.
		if (this.cursor != null) {
			this.cursor.close();
		}
		// Both receivers registered in onCreate must be unregistered before the service goes away,
		// or the system reports them as leaked.
		unregisterReceiver(receiver);
		unregisterReceiver(widgetReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Binder calls arrive on binder threads, not the main thread, and each one reads the shared
	 * player field.
	 */
	private final IPlayerAccess.Stub mBinder = new IPlayerAccess.Stub() {

		@Override
		public void play() throws DeadObjectException {
			try {
				// A RemoteException from start is logged here and not passed back to the client.
				player.start(PlayerService.this);
			} catch (RemoteException e) {
				Log.e("Problem playing Audio", e);
			}
		}

		@Override
		public void pause() throws DeadObjectException {
			player.pause(PlayerService.this);

		}

		@Override
		public void stop() throws DeadObjectException {
			player.stop();

		}

		@Override
		public void end() throws RemoteException {
			player.release();
		}

		@Override
		public void setCallback(IPlayerResponse callback) throws RemoteException {
			player.setCallback(callback);
		}

		@Override
		public void setNotificationCallback(IPlayerResponse callback) throws RemoteException {
			player.setNotificationCallback(callback);
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			// The widget is refreshed with the state the client is told.
			if (player.isPlaying()) AudioPlayerWidget.getInstance().play(PlayerService.this);
			else AudioPlayerWidget.getInstance().pause(PlayerService.this);
			return player.isPlaying();
		}

		@Override
		public int getSongDuration() throws RemoteException {
			return player.getDuration();
		}

		@Override
		public int loadNext() throws RemoteException {
			// Any exception from nextSongInPlaylist is swallowed, and the client then gets the
			// default 0.
			int pos = 0;
			try {
				pos = player.nextSongInPlaylist(true);
			} catch (Exception e) {

			}
			return pos;
		}

		@Override
		public int loadPrevious() throws RemoteException {
			int pos = 0;
			try {
				pos = player.previousSongInPlaylist(true);
			} catch (Exception e) {

			}
			return pos;
		}

		@Override
		public void scrollTo(int currentPosition) throws RemoteException {
			player.seekTo(currentPosition);
		}

		@Override
		public boolean isPaused() throws RemoteException {
			return player.isPaused();
		}

		@Override
		public int getCurrentPositionInSong() throws RemoteException {
			return player.getCurrentPosition();
		}

		@Override
		public Uri getPlaylistUri() throws RemoteException {
			// Holds only what setPlayList last stored, so it is null until a client sets a
			// playlist.
			return uri;
		}

		@Override
		public String getSongTitle() throws RemoteException {
			return player.getSongTitle();
		}

		@Override
		public String getSongHeadline() throws RemoteException {
			return player.getSongHeadline();
		}

		@Override
		public int getSongId() throws RemoteException {
			return player.getSongId();
		}

		@Override
		public int getPlaylistSize() throws RemoteException {
			return player.getPlaylistSize();
		}

		@Override
		public void setPlayList(Uri uri) throws RemoteException {
			player.setPlayList(uri);
			// The uri is stored after the player accepts it, so an exception from
			// player.setPlayList leaves the old uri in place.
			PlayerService.this.uri = uri;
		}

		@Override
		public int playSongInPosition(int pos) throws RemoteException {
			// Like loadNext, any exception is swallowed and 0 is returned.
			int i = 0;
			try {
				i = player.playSongInPlaylistPosition(pos);
			} catch (Exception e) {

			}
			return i;
		}

		@Override
		public boolean playArticle(long id) throws RemoteException {
			return player.playArticle(id);
		}

		@Override
		public boolean isFirstSong() throws RemoteException {
			return player.isFirstSong();
		}

		@Override
		public boolean isLastSong() throws RemoteException {
			return player.isLastSong();
		}

	};

	/**
	 * Each PHONE_STATE broadcast registers the service's call-state listener with the TelephonyManager.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	};

	public class PlayerPhoneStateListener extends PhoneStateListener {

		/**
		 * Set only when this listener pauses playing music, so IDLE resumes music the call paused
		 * but leaves music the user had paused.
		 */
		private boolean isActive;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			// Pause playback while a call is ringing or in progress, resume once it ends
			case TelephonyManager.CALL_STATE_RINGING:
				if (player.isPlaying()) {
					isActive = true;
					player.pause();
					AudioPlayerWidget.getInstance().pause(PlayerService.this);
				}
				break;

			// Answering a call that was ringing finds the player already paused, so isActive stays
			// true from the RINGING case.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (player.isPlaying()) {
					isActive = true;
					player.pause();
					AudioPlayerWidget.getInstance().pause(PlayerService.this);
				}
				break;

			// IDLE is also reported when the listener is first registered, and it does nothing
			// unless a call paused playback.
			case TelephonyManager.CALL_STATE_IDLE:
				if (isActive) {
					isActive = false;
					player.start();
					AudioPlayerWidget.getInstance().play(PlayerService.this);
				}
				break;
			}
		}
	}

	private WidgetRequestReceiver widgetReceiver = new WidgetRequestReceiver() {

		@Override
		protected void onPrevious(Context context) {
			try {
				player.previousSongInPlaylist(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPlay(Context context) {
			try {
				// The widget's play button always starts from playlist position 0, not from the
				// paused track.
				player.playSongInPlaylistPosition(0, PlayerService.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPause(Context context) {
			player.pause(PlayerService.this);
		}

		@Override
		protected void onNext(Context context) {
			try {
				player.nextSongInPlaylist(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
