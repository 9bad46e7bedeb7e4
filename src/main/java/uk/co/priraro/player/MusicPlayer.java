/*
 * Plays a playlist of audio tracks read from a content provider cursor, as one shared MediaPlayer
 * subclass per process. setPlayList queries a playlist URI, adopts the new cursor when the URI is
 * new or its row count changed, and prepares the first row without playing it. The start, next,
 * previous and playArticle methods move the cursor and call loadSongFromUri, which stops, resets
 * and synchronously prepares the row's content URI. Each state change is reported to two optional
 * IPlayerResponse listeners and, when a PlayerService is passed, to the home-screen widget. Audio
 * focus and the becoming-noisy receiver are taken when playback starts and given up on pause or
 * stop, and analytics events record start, partial progress and completion for the current row's
 * article id.
 */
package uk.co.priraro.player;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.priraro.provider.EconomistUriMatcher;

import uk.co.priraro.Economist;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.analytics.omniture.util.AudioSegmentEnum;
import uk.co.priraro.provider.dao.ArticleDao;
import uk.co.priraro.widget.AudioPlayerWidget;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, Economist.Article.Column {

	private static final String TAG = MusicPlayer.class.getSimpleName();

	/**
	 * The _id of the last loaded row, set together with songTitle and songHeadline whenever a row
	 * is loaded.
	 */
	private int songId = 0;
	private String songHeadline = "";
	/**
	 * Set after loadSongFromUri prepares a track and cleared by stop's reset; start(service) uses
	 * it to choose between resuming and loading the first row.
	 */
	protected boolean isPrepared;

	private Context context;
	private IPlayerResponse callback;
	private IPlayerResponse notificationCallback;

	/**
	 * Per-track URIs are built by appending a row _id to this playlist URI.
	 */
	private Uri playlist;
	/**
	 * Its position marks the current track. This player owns the cursor and closes it when
	 * setPlayList replaces it.
	 */
	private Cursor playlistInfo;
	/**
	 * Registered while playing, so the becoming-noisy broadcast (for example, headphones
	 * unplugged) pauses playback.
	 */
	private NoisyAudioStreamReceiver myNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
	/**
	 * Both transient and permanent focus loss pause playback; a focus gain is not handled, so
	 * playback does not resume by itself.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				MusicPlayer.this.pause();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				MusicPlayer.this.pause();
			}
		}
	};

	/**
	 * True after pause. stop does not clear it; start and the one-argument load clear it. While it
	 * is true, start and stop analytics are skipped, so a resume does not log a new start and a
	 * second pause does not log again.
	 */
	private boolean pauseFlag = false;

	/**
	 * Created lazily by getInstance. The Context from the first call is kept, and contexts passed
	 * later are ignored.
	 */
	private static MusicPlayer instance = null;

	/**
	 * Private so callers go through getInstance. The partial wake lock keeps the CPU running for
	 * playback while the screen is off.
	 */
	private MusicPlayer(Context contxt) {

		this.context = contxt;
		setOnCompletionListener(this);
		setOnPreparedListener(this);
		setWakeMode(contxt, PowerManager.PARTIAL_WAKE_LOCK);
	}

	/**
	 * Routes a plain start() through the playlist-aware path with no widget update; a
	 * RemoteException from a listener is printed.
	 */
	@Override
	public void start() throws IllegalStateException {
		try {
			start(null);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	public void start(final PlayerService object) throws RemoteException {

		// With no cursor, no current row yet, or a player reset by stop, start means loading and
		// playing the first track rather than resuming.
		if (playlistInfo == null || playlistInfo.getPosition() <= -1 || !isPrepared) {
			try {
				pauseFlag = false;
				playSongInPlaylistPosition(0, object);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// When a track is already playing, the call does nothing, so focus and analytics are not
		// taken twice.
		if (!isPlaying()) {
			super.start();
			requestAudioFocus();

			// This runs before pauseFlag is cleared, so resuming after a pause logs no second
			// start event.
			trackStartEvent();
			pauseFlag = false;

			// Update the status on the play_pause button
			if (object != null) {
				AudioPlayerWidget.getInstance().play(object);
			}

			if (callback != null) {
				callback.isStarted();
			}
			if (notificationCallback != null) {
				notificationCallback.isStarted();
			}
		}
	}

	/**
	 * Logs a start event for the article at the cursor's current row. It does nothing for an empty
	 * or missing playlist.
	 */
	private void trackStartEvent() {
		if (playlistInfo == null || playlistInfo.getCount() == 0) {
			return;
		}
		if (pauseFlag == false) {
			final long articleId = new ArticleDao().getArticleId(playlistInfo);
			Analytics.track().startEventAudioPlayed(context, articleId);
		}
	}

	@Override
	public void pause() throws IllegalStateException {
		pause(null);
	}

	/**
	 * The stop event is logged before pauseFlag is set, because trackAudioStopEvent does nothing
	 * once the flag is true. Any failure, such as super.pause in a state that rejects it, is
	 * printed, and the widget is still updated.
	 */
	public void pause(final PlayerService service) {

		Log.d(TAG, " pause ,callback " + callback);
		try {
			trackAudioStopEvent();

			pauseFlag = true;
			super.pause();
			abandoAudioFocus();

			if (callback != null) {
				callback.isPaused();
			}
			if (notificationCallback != null) {
				notificationCallback.isPaused();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (service != null) {
			AudioPlayerWidget.getInstance().pause(service);
		}
	}

	/**
	 * Buckets how far the current track got into a progress segment and logs a stop event for it.
	 * For example, 90000 ms played of 300000 ms gives 30.0, which is then compared against each
	 * segment's percentage value in ascending order.
	 */
	private void trackAudioStopEvent() {
		if (pauseFlag == false && playlistInfo != null && playlistInfo.getCount() > 0) {

			final int totalTimeMillis = getCurrentPosition();
			final int totalTimeFull = getDuration();
			AudioSegmentEnum totalPercentageComplete = null;

			// Map the played share of the track to its progress segment
			final float percentageAudioFinished = ((float) totalTimeMillis / (float) totalTimeFull) * 100;
			if (percentageAudioFinished < AudioSegmentEnum.SEGMENT_PROGRESS_TWENTY_FIVE_PERCENT
					.getPercentageValue()) {
				totalPercentageComplete = AudioSegmentEnum.SEGMENT_PROGRESS_ZERO_PERCENT;
			} else if (percentageAudioFinished >= AudioSegmentEnum.SEGMENT_PROGRESS_TWENTY_FIVE_PERCENT
					.getPercentageValue()
					&& percentageAudioFinished < AudioSegmentEnum.SEGMENT_PROGRESS_FIFTY_PERCENT
							.getPercentageValue()) {
				totalPercentageComplete = AudioSegmentEnum.SEGMENT_PROGRESS_TWENTY_FIVE_PERCENT;
			} else if (percentageAudioFinished >= AudioSegmentEnum.SEGMENT_PROGRESS_FIFTY_PERCENT
					.getPercentageValue()
					&& percentageAudioFinished < AudioSegmentEnum.SEGMENT_PROGRESS_SEVENTY_FIVE_PERCENT
							.getPercentageValue()) {
				totalPercentageComplete = AudioSegmentEnum.SEGMENT_PROGRESS_FIFTY_PERCENT;
			} else if (percentageAudioFinished >= AudioSegmentEnum.SEGMENT_PROGRESS_SEVENTY_FIVE_PERCENT
					.getPercentageValue()
					&& percentageAudioFinished < AudioSegmentEnum.SEGMENT_PROGRESS_HUNDRED_PERCENT
							.getPercentageValue()) {
				totalPercentageComplete = AudioSegmentEnum.SEGMENT_PROGRESS_SEVENTY_FIVE_PERCENT;
			}

			// A share at or past the HUNDRED_PERCENT value matches no branch, so nothing is sent;
			// completion is logged by trackSongCompletition instead.
			if (totalPercentageComplete != null) {
				final long articleId = new ArticleDao().getArticleId(playlistInfo);
				Analytics.track().stopEventAudioPlayed(context, articleId, totalPercentageComplete);
			}
		}
	}

	@Override
	public void release() {
		// We should call .stop() before we call .release().
		// Play should be in stopped state.

		if (isPlaying() || isPaused()) {
			// stop() also resets the player and releases audio focus and the noisy receiver before
			// the native player is freed.
			stop();
		}

		super.release();
	}

	/**
	 * Unlike stop(service), this variant also releases audio focus; any exception is printed and
	 * not rethrown.
	 */
	@Override
	public void stop() {
		try {
			stop(null);
			abandoAudioFocus();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void stop(final PlayerService service) throws Exception {

		// super.stop() only runs when playing or paused with a track loaded. reset() always runs,
		// returning the player to the idle state so setDataSource can be called again.
		if (isPlaying() || (pauseFlag && isPrepared)) {
			super.stop();

			if (callback != null) {
				callback.isStopped();
			}
			if (notificationCallback != null) {
				notificationCallback.isStopped();
			}
		}

		super.reset();
		isPrepared = false;

		// Listeners get isReset on every call, even when nothing was playing, so each track load
		// through loadSongFromUri also reports a reset.
		if (callback != null) {
			callback.isReset();
		}
		if (notificationCallback != null) {
			notificationCallback.isReset();
		}

		// After a stop, the widget shows the paused state.
		if (service != null) {
			AudioPlayerWidget.getInstance().pause(service);
		}
	}

	/**
	 * Loads the row with the given _id under the playlist URI and plays that row's URI, through
	 * which the provider serves the decoded audio file. prepare() is synchronous, so the
	 * duration is valid on return. Returns 0 when no playlist is set.
	 */
	private int loadSongFromUri(final long offset) throws Exception {

		int songDuration = 0;

		if (playlist != null) {
			// Returns the player to idle, which setDataSource needs if a source was set earlier.
			stop();
			final Cursor c = context.getContentResolver().query(
					ContentUris.withAppendedId(playlist, offset), new String[] { "audio", "code" },
					null, null, null);
			final int d = EconomistUriMatcher.extractDate(playlist);
			c.moveToFirst();
			final String audioFile = c.getString(0);
			final String code = c.getString(1);
			c.close();
			final Uri contentUri = ContentUris.withAppendedId(playlist, offset);
			setDataSource(context, contentUri);
			prepare();
			isPrepared = true;
			songDuration = getDuration();
		}

		return songDuration;
	}

	/**
	 * Clears pauseFlag so the loaded track is started. Any exception is swallowed, and the call
	 * then returns 0.
	 */
	public int playSongInPlaylistPosition(final int position) {
		int duration = 0;
		try {
			pauseFlag = false;
			duration = playSongInPlaylistPosition(position, null);
		} catch (final Exception e) {
		}
		return duration;
	}

	/**
	 * Requeries the playlist; the new cursor starts before its first row, so the next start()
	 * loads row 0. playlist must already be set.
	 */
	public void refreshState() {
		playlistInfo = context.getContentResolver().query(playlist, null, null, null, null);
	}

	/**
	 * Precondition: position must be below getCount. Otherwise moveToPosition fails, reading the
	 * row throws, and the exception reaches the caller. Returns the prepared track's duration in
	 * ms, or 0 for an empty playlist.
	 */
	public int playSongInPlaylistPosition(final int position, final PlayerService service)
			throws Exception {

		int duration = 0;
		if (playlistInfo != null && playlistInfo.getCount() > 0) {
			if (position == 0) {
				playlistInfo.moveToFirst();
			} else {
				playlistInfo.moveToPosition(position);
			}

			final int index = playlistInfo.getColumnIndex("fly");
			songTitle = playlistInfo.getString(index);
			songHeadline = playlistInfo.getString(playlistInfo.getColumnIndex("headline"));
			songId = playlistInfo.getInt(playlistInfo.getColumnIndex("_id"));
			final long offset = playlistInfo.getLong(playlistInfo.getColumnIndex("_id"));

			duration = loadSongFromUri(offset);

			Log.d(TAG, " play ,callback " + callback);
			if (callback != null) {
				callback.onSongLoaded(position);
			}
			if (notificationCallback != null) {
				notificationCallback.onSongLoaded(position);
			}
			// pauseFlag can only be true here when a caller passes a service after pausing; the
			// track is then loaded but left paused.
			if (pauseFlag == false) {
				if (service != null) {
					start(service);
				} else {
					start();
				}
			}
		}

		// The widget is set to playing whenever a service is given, whether or not a row was
		// loaded.
		if (service != null) {
			AudioPlayerWidget.getInstance().play(service);
		}
		return duration;
	}

	/**
	 * Listeners get nextSong before the load. A cursor before its first row (-1) advances to row
	 * 0, and a cursor at row 2 advances to row 3. userGenerated logs a stop event for the skipped
	 * track, while the automatic advance from onCompletion logs completion instead.
	 */
	public int nextSongInPlaylist(final boolean userGenerated) throws Exception {
		int position = 0;
		if (playlistInfo != null) {
			position = playlistInfo.getPosition();
		}
		if (callback != null) {
			callback.nextSong();
		}
		if (notificationCallback != null) {
			notificationCallback.nextSong();
		}

		if (userGenerated) {
			trackAudioStopEvent();
		}
		return playSongInPlaylistPosition(position + 1);
	}

	public int previousSongInPlaylist(final boolean userGenerated) throws Exception {
		int position = 0;
		if (playlistInfo != null) {
			position = playlistInfo.getPosition();
		}
		if (callback != null) {
			callback.previousSong();
		}
		if (notificationCallback != null) {
			notificationCallback.previousSong();
		}

		if (userGenerated) {
			trackAudioStopEvent();
		}
		// At the first song this plays the first song again from its start.
		return playSongInPlaylistPosition(Math.max(position - 1, 0));
	}

	/**
	 * The freshly queried cursor is adopted only when the URI differs or the same URI now has a
	 * different row count; otherwise the finally block closes it.
	 */
	public void setPlayList(final Uri uri) {

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);

			// The pause happens while playlistInfo still holds the old cursor, so the stop event
			// refers to the track being left.
			if ((isArticleReinitialised(uri, cursor) && (cursor.getCount() == 0))
					|| isArticleChanged(uri)) {
				if (isPlaying()) {
					pause();
				}
			}

			// Both checks are evaluated before playlist is reassigned on the next line, which they
			// depend on.
			if (isArticleChanged(uri) || isArticleReinitialised(uri, cursor)) {
				playlist = uri;
				if (playlistInfo != null) {
					playlistInfo.close();
				}
				playlistInfo = cursor;
				// setup the player for the playing the audio files
				queueFirstSong();
			}
		} finally {
			// The cursor is closed only when it was not adopted as playlistInfo.
			if (cursor != null && !cursor.equals(playlistInfo)) {
				cursor.close();
			}
		}
	}

	/**
	 * Prepares the first song of a newly set playlist without starting playback.
	 */
	private void queueFirstSong() {
		// Failures are logged only when error logging is enabled, and are otherwise dropped.
		try {
			setupSongInPlaylist();
		} catch (final Exception e) {
			if (uk.co.priraro.util.Log.errorLoggingEnabled()) {
				uk.co.priraro.util.Log.e("Failed to queue next song", e);
			}
		}
	}

	/**
	 * Loads the song after the cursor's current position and updates the widget, without starting
	 * playback.
	 */
	private void setupSongInPlaylist() throws Exception {

		// Called right after a cursor swap, so the position is -1 and the target is row 0. An
		// empty playlist loads nothing.
		if (playlistInfo != null && playlistInfo.getCount() > 0) {
			final int position = playlistInfo.getPosition() + 1;
			if (position == 0) {
				playlistInfo.moveToFirst();
			} else {
				playlistInfo.moveToPosition(position);
			}

			final int index = playlistInfo.getColumnIndex("fly");
			songTitle = playlistInfo.getString(index);
			songHeadline = playlistInfo.getString(playlistInfo.getColumnIndex("headline"));
			songId = playlistInfo.getInt(playlistInfo.getColumnIndex("_id"));
			final long offset = playlistInfo.getLong(playlistInfo.getColumnIndex("_id"));

			loadSongFromUri(offset);

			Log.d(TAG, " play ,callback " + callback);
			if (callback != null) {
				callback.onSongLoaded(position);
			}
			if (notificationCallback != null) {
				notificationCallback.onSongLoaded(position);
			}

			abandoAudioFocus();

			// The widget gets the title with no service.
			AudioPlayerWidget.getInstance().song(null, songTitle);

		}
	}

	/**
	 * @param uri
	 * @return Checks if the article has changed of play list
	 */
	private boolean isArticleChanged(final Uri uri) {
		// True on the first call, because no playlist has been set yet.
		return (playlist == null) || (uri.equals(playlist) == false);
	}

	/**
	 * @param uri
	 * @param cursor
	 * @return true, when the uri prev and new is same but the no of tracks is different
	 */
	private boolean isArticleReinitialised(final Uri uri, final Cursor cursor) {
		// False when no cursor is held yet; cursor must be non-null.
		return (playlistInfo != null && uri.equals(playlist) && (cursor.getCount() != playlistInfo
				.getCount()));
	}

	public void setCallback(IPlayerResponse serviceCallbackInterface) {
		callback = serviceCallbackInterface;
	}

	/**
	 * Still true after pause then stop, until start or the one-argument load clears the flag.
	 */
	public boolean isPaused() {
		return pauseFlag;
	}

	/**
	 * Holds the row's "fly" column. getSongHeadline(String) also overwrites it.
	 */
	private String songTitle;

	public String getSongTitle() {
		return songTitle;
	}

	public String getSongHeadline() {
		return songHeadline;
	}

	/**
	 * Reads the given column at the current row and stores it in songTitle. When the cursor is
	 * before the first or after the last row, moveToPosition fails and "" is returned.
	 */
	public String getSongHeadline(final String cursorFieldForTitle) {
		if ((playlistInfo != null)
				&& (playlistInfo.moveToPosition(playlistInfo.getPosition()) == true)) {
			songTitle = playlistInfo.getString(playlistInfo.getColumnIndex(cursorFieldForTitle));
			return songTitle;
		}
		return "";
	}

	@Override
	public void onPrepared(final MediaPlayer player) {
		isPrepared = true;
	}

	@Override
	public void onCompletion(final MediaPlayer player) {
		try {
			if (callback != null) {
				callback.isCompleted();
			}
			if (notificationCallback != null) {
				notificationCallback.isCompleted();
			}

			// Completion is logged before the cursor moves, so the id is that of the finished
			// track.
			trackSongCompletition();

			// With 3 rows, a finish at row 2 stops playback and a finish at row 1 plays row 2; an
			// empty cursor (position -1, count 0) also stops.
			if (playlistInfo != null && playlistInfo.getPosition() == playlistInfo.getCount() - 1) {
				stop();
			} else {
				try {
					nextSongInPlaylist(false);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		} catch (final RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the row's _id as a string. Any failure, such as a null cursor, is dropped.
	 */
	private void trackSongCompletition() {
		try {
			final String articleId = playlistInfo.getString(playlistInfo.getColumnIndex("_id"));
			Analytics.track().endEventAudioPlayed(context, articleId);
		} catch (final Exception e) {
			// intentional eating of exception
		}
	}

	public int getSongId() {
		return songId;
	}

	public int getPlaylistSize() {
		return playlistInfo != null ? playlistInfo.getCount() : 0;
	}

	/**
	 * True with no cursor or before the first row; otherwise asks the cursor's isFirst.
	 */
	public boolean isFirstSong() {
		return (playlistInfo != null && playlistInfo.getPosition() != -1) ? playlistInfo.isFirst()
				: true;
	}

	public boolean isLastSong() {
		return (playlistInfo != null) ? ((playlistInfo.getPosition() == -1) ? playlistInfo
				.getCount() != 1 : playlistInfo.isLast()) : true;
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		uk.co.priraro.util.Log.Player.e("Media Player Error [" + what + " extra is " + extra + "]");
		return false;
	}

	/**
	 * Scans rows for the matching _id and plays the first match. If none matches, it restores the
	 * old position and returns false. It returns true on a match even if loading fails, because
	 * the one-argument load swallows errors.
	 */
	public boolean playArticle(final long articleId) {
		if (playlistInfo != null && playlistInfo.getCount() != 0) {
			trackAudioStopEvent();
			final int oldPosition = playlistInfo.getPosition();
			playlistInfo.moveToPosition(-1);
			while (playlistInfo.moveToNext()) {
				if (articleId == playlistInfo.getInt(playlistInfo.getColumnIndex("_id"))) {
					playSongInPlaylistPosition(playlistInfo.getPosition());
					return true;
				}
			}
			playlistInfo.moveToPosition(oldPosition);
		}
		return false;
	}

	private class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				pause();
			}
		}
	}

	/**
	 * Called from start each time a paused or loaded track begins playing; it also registers the
	 * noisy receiver.
	 */
	private void requestAudioFocus() {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		context.registerReceiver(myNoisyAudioStreamReceiver, new IntentFilter(
				AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	/**
	 * Can be called repeatedly; unregistering a receiver that is not registered throws, and that
	 * exception is caught below.
	 */
	private void abandoAudioFocus() {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(afChangeListener);
		try {
			context.unregisterReceiver(myNoisyAudioStreamReceiver);
		} catch (final IllegalArgumentException e) {
			// The receiver was not registered.
		}
	}

	public void setNotificationCallback(IPlayerResponse serviceCallbackInterface) {
		this.notificationCallback = serviceCallbackInterface;
	}

	/**
	 * Not synchronized; callers are expected to share the one instance.
	 */
	public static MusicPlayer getInstance(final Context c) {
		if (instance == null) {
			instance = new MusicPlayer(c);
		}
		return instance;
	}
}
