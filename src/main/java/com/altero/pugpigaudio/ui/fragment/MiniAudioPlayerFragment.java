/*
 * A compact playback bar that binds to the audio service while the fragment is started, builds a
 * media controller from the service's session, and mirrors the current item and playback state
 * into its views. Control flows from onStart binding, to onServiceConnected storing the service,
 * wiring the buttons and refreshing the item, then to controller callbacks until onStop detaches
 * everything. While the bar is shown, a runnable repeating every 100 ms reads position and
 * duration to fill the progress bar. A rewind holds back the buffering spinner, keeping it in
 * pendingInterfaceUpdate until 500 ms after the seek ends.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

import com.google.android.exoplayer2.util.Util;

public class MiniAudioPlayerFragment extends Fragment {

	/**
	 * Runs the deferred runPendingInterfaceUpdate once a seek ends; a new seek clears anything
	 * still queued here.
	 */
	@SuppressWarnings( "deprecation" )
	private final Handler setSeekHandler = new Handler();

	@SuppressWarnings( "deprecation" )
	private final Handler progressHandler = new Handler();
	/**
	 * Keeps progressChecker posted at most once: show starts it, while hide and
	 * detachFromAudioService remove it and reset this flag.
	 */
	private boolean progressCheckerRunning = false;
	/**
	 * Reposts itself after each poll, so it runs every 100 ms until its callbacks are removed from
	 * progressHandler.
	 */
	private final Runnable progressChecker = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			//noinspection deprecation
			progressHandler.postDelayed( this, 100 );
		}
	};

	private View rootView;
	private TextView title;
	private ImageView image;
	private ProgressBar progressBar;
	private ImageButton skipBehindButton;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar buffering;

	/**
	 * A UI change held back while seeking; it is run 500 ms after the seek ends, or dropped when a
	 * different play state arrives first.
	 */
	private Runnable pendingInterfaceUpdate = null;
	/**
	 * Last state applied, used to skip a repeated instance and to leave the buttons alone when
	 * only the actions changed.
	 */
	private PlaybackStateCompat playbackState = null;
	/**
	 * Set only in onServiceConnected and cleared in detach; while true, service is non-null and
	 * may be read.
	 */
	private boolean connectedToAudioService = false;
	/**
	 * Set as soon as bindService is called, so detach calls unbindService only once per bind.
	 */
	private boolean audioServiceBound = false;
	private AudioPlayerService service;
	private Activity activity;

	/**
	 * These accessors return null until onCreateView has inflated the layout; they let the
	 * onMiniAudioPlayerCreated listener reach the views.
	 */
	public
	View getRootView()
	{
		return rootView;
	}

	public
	TextView getTitle()
	{
		return title;
	}

	public
	ImageButton getPlayButton()
	{
		return playButton;
	}

	public
	ProgressBar getProgressBar()
	{
		return progressBar;
	}

	public
	ImageView getImage()
	{
		return image;
	}

	public
	ImageButton getPauseButton()
	{
		return pauseButton;
	}

	public
	ProgressBar getBufferingSpinner()
	{
		return buffering;
	}

	public
	ImageButton getSkipBehindButton()
	{
		return skipBehindButton;
	}

	@Override
	public void onCreate( @Nullable Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Kept in a field so later calls use this activity instead of calling getActivity again.
		activity = getActivity();
		if ( activity == null ) {
			throw new AssertionError( "MiniAudioPlayerFragment Error: activity is null." );
		}
	}

	@Nullable
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
	{
		ViewGroup v = (ViewGroup) inflater.inflate( ResourceUtil.getLayoutId( "fragment_mini_audio_player" ), container, false );
		v.setOnClickListener( this::openAudioPlayer );
		rootView = v;

		title = v.findViewById( ResourceUtil.getId( "title" ) );
		image = v.findViewById( ResourceUtil.getId( "image" ) );
		progressBar = v.findViewById( ResourceUtil.getId( "progress" ) );
		skipBehindButton = v.findViewById( ResourceUtil.getId( "skip_behind_button" ) );
		playButton = v.findViewById( ResourceUtil.getId( "play_button" ) );
		pauseButton = v.findViewById( ResourceUtil.getId( "pause_button" ) );
		buffering = v.findViewById( ResourceUtil.getId( "buffering" ) );

		// The listener runs before defaultInterface, so the disabled buttons and the visible play
		// button set there override whatever the listener changed on those properties.
		PugpigAudioPlayer.getUIEventListener().onMiniAudioPlayerCreated( this );

		defaultInterface();
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		//noinspection ConstantConditions
		activity.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		PugpigAudioPlayer.getAnalyticsManager().trackAudioPlayerAppear( getActivity() );

		// Does nothing until the service is connected; onServiceConnected performs the same
		// refresh once binding completes.
		onUpdatePlayingItem();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//noinspection ConstantConditions
		activity.bindService( new Intent( activity, AudioPlayerService.class ), connection, Context.BIND_AUTO_CREATE );
		// Set right away, before the connection callback, so an onStop that comes before
		// connection still unbinds.
		audioServiceBound = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		detachFromAudioService();
	}

	private void openAudioPlayer( View view )
	{
		PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer( getContext() );
	}

	private void defaultInterface()
	{
		// Selected so a long title can scroll
		title.setSelected( true );

		skipBehindButton.setEnabled( false );
		pauseButton.setEnabled( false );
		playButton.setEnabled( false );

		showPlayButton();
	}

	/**
	 * Order matters: polling is stopped before service is nulled, because updateProgress reads
	 * service and would fail on a null reference.
	 */
	private void detachFromAudioService()
	{
		// Unregister the controller as no longer available
		if ( MediaControllerCompat.getMediaController( activity ) != null ) {
			MediaControllerCompat.getMediaController( activity ).unregisterCallback( controllerCallback );
		}

		// Stop progress checker
		if ( progressCheckerRunning ) {
			progressHandler.removeCallbacks( progressChecker );
			progressCheckerRunning = false;
		}

		// Disconnect from service...
		if ( audioServiceBound ) {
			//noinspection ConstantConditions
			activity.unbindService( connection );
			audioServiceBound = false;
			service = null;
			connectedToAudioService = false;
		}
	}

	/**
	 * Besides collapsing the bar, stops polling so no progress updates run while no item is shown.
	 */
	private void hide()
	{
		if ( isVisible() ) {
			rootView.setVisibility( View.GONE );
		}

		if ( progressCheckerRunning ) {
			progressHandler.removeCallbacks( progressChecker );
			progressCheckerRunning = false;
		}
	}

	/**
	 * False during a seek, so a buffering state caused by that seek is deferred instead of shown
	 * at once.
	 */
	private boolean canShowBuffer = true;

	/**
	 * Flushes the deferred update first, then allows buffering to be shown directly again.
	 */
	private void runPendingInterfaceUpdate()
	{
		if ( pendingInterfaceUpdate != null ) {
			pendingInterfaceUpdate.run();
			pendingInterfaceUpdate = null;
		}

		canShowBuffer = true;
	}

	private void rewindAudio( MediaControllerCompat.TransportControls controls, View v )
	{
		// Flagging the seek first means any buffering state the rewind causes is stored as
		// pending; clearing it queues the flush 500 ms later.
		setIsSeeking( true );
		controls.rewind();
		updateProgress();
		setIsSeeking( false );
	}

	/**
	 * Uses the in-memory bitmap first, else fetches the image URI through the UI listener, else
	 * hides the image; with no current item the whole bar is hidden.
	 */
	private void onUpdatePlayingItem()
	{
		if ( !connectedToAudioService ) return;

		final AudioItem item = service.getCurrentAudioItem();

		if ( item != null ) {
			title.setText( item.getTitle() );

			Bitmap itemImage = item.getImage();
			if ( itemImage == null ) {
				final String uriAsString = item.getImageUri() != null ? item.getImageUri().toString() : null;

				if ( !TextUtils.isEmpty( uriAsString ) ) {
					// The tag records which URI was asked for, so showBitmapForTag can drop a
					// bitmap that arrives after the item has changed.
					image.setTag( uriAsString );
					if ( !TextUtils.isEmpty( uriAsString ) ) {
						PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri( uriAsString, null, bitmap -> showBitmapForTag( uriAsString, bitmap ) );
					}
				}
				else {
					image.setImageDrawable( null );
					image.setVisibility( View.GONE );
				}
			}
			else {
				image.setImageBitmap( itemImage );
				image.setVisibility( View.VISIBLE );
			}

			show();
		}
		else {
			hide();
		}
	}

	private void playAudio( MediaControllerCompat.TransportControls controls, View v )
	{
		controls.play();

		// Make sure service is started...
		Util.startForegroundService( activity, new Intent( activity, AudioPlayerService.class ) );
	}

	/**
	 * Ending a seek schedules the pending update 500 ms ahead; starting one cancels that schedule
	 * and blocks buffering display.
	 */
	private void setIsSeeking( final boolean isSeeking )
	{
		if ( !isSeeking ) {
			setSeekHandler.postDelayed( () -> runPendingInterfaceUpdate(), 500 );
		}
		else {
			setSeekHandler.removeCallbacksAndMessages( null );
			canShowBuffer = false;
		}
	}

	private void setUpControls()
	{
		// Requires service to be set; the controller is stored on the activity so other code can
		// reach it through MediaControllerCompat.getMediaController.
		final MediaControllerCompat controller = new MediaControllerCompat( activity, service.getMediaSession().getSessionToken() );
		MediaControllerCompat.setMediaController( activity, controller );

		// The current state is applied before the callback is registered, so the buttons are
		// correct before the first change arrives.
		updateInterfaceForState( controller.getPlaybackState() );

		final MediaControllerCompat.TransportControls controls = controller.getTransportControls();

		skipBehindButton.setOnClickListener( v -> rewindAudio( controls, v ) );
		// Tapping the buffering spinner pauses, just as the pause button does.
		buffering.setOnClickListener( v -> controls.pause() );
		pauseButton.setOnClickListener( v -> controls.pause() );
		playButton.setOnClickListener( v -> playAudio( controls, v ) );

		controller.registerCallback( controllerCallback );
	}

	private void show()
	{
		if ( !isVisible() ) {
			rootView.setVisibility( View.VISIBLE );
		}

		if ( !progressCheckerRunning ) {
			// Calling run directly updates the bar at once and posts the next poll 100 ms later.
			progressChecker.run();
			progressCheckerRunning = true;
		}
	}

	private void showBuffering()
	{
		playButton.setVisibility( View.GONE );
		pauseButton.setVisibility( View.GONE );
		buffering.setVisibility( View.VISIBLE );
	}

	private void showBitmapForTag( String tag, Bitmap bitmap )
	{
		// Ignores the bitmap when the image view now carries a different tag, meaning a newer item
		// replaced the request.
		if ( tag == null || !tag.equals( image.getTag() ) ) {
			return;
		}

		image.setImageBitmap( bitmap );
		image.setVisibility( bitmap != null ? View.VISIBLE : View.GONE );
	}

	private void showPauseButton()
	{
		playButton.setVisibility( View.GONE );
		pauseButton.setVisibility( View.VISIBLE );
		buffering.setVisibility( View.GONE );
	}

	private void showPlayButton()
	{
		playButton.setVisibility( View.VISIBLE );
		pauseButton.setVisibility( View.GONE );
		buffering.setVisibility( View.GONE );
	}

	/**
	 * Enables each button from the actions bitmask, then swaps play, pause or spinner only when
	 * the state number changes; states other than the four listed leave visibility as it is.
	 */
	@SuppressLint( "SwitchIntDef" )
	private void updateInterfaceForState( PlaybackStateCompat pbs )
	{
		// Skip if it's the same instance as last time
		if ( playbackState != null && pbs == playbackState ) {
			return;
		}

		final long stateActions = pbs.getActions();
		// For example, actions of ACTION_PLAY or ACTION_PAUSE without ACTION_REWIND enable play
		// and pause and disable rewind.
		skipBehindButton.setEnabled( ( PlaybackStateCompat.ACTION_REWIND & stateActions ) != 0 );
		playButton.setEnabled( ( PlaybackStateCompat.ACTION_PLAY & stateActions ) != 0 );
		pauseButton.setEnabled( ( PlaybackStateCompat.ACTION_PAUSE & stateActions ) != 0 );

		// Don't update if same playing state
		if ( playbackState == null || pbs.getState() != playbackState.getState() ) {
			// Any pending buffering display is dropped, since this newer state replaces it.
			pendingInterfaceUpdate = null;
			switch ( pbs.getState() ) {
				case PlaybackStateCompat.STATE_PAUSED:
				case PlaybackStateCompat.STATE_STOPPED:
					showPlayButton();
					break;
				case PlaybackStateCompat.STATE_PLAYING:
					showPauseButton();
					break;
				case PlaybackStateCompat.STATE_BUFFERING:
					if ( canShowBuffer ) {
						showBuffering();
					}
					else {
						pendingInterfaceUpdate = () -> showBuffering();
					}
					break;
			}
		}

		// Stored even when only the actions changed, so the next identical instance is skipped.
		playbackState = pbs;
	}

	/**
	 * Example: position 45000 and duration 180000 give 100 * 45000 / 180000 = 25; multiplying
	 * before dividing keeps whole percents, and a duration of zero or less leaves the bar
	 * unchanged.
	 */
	private void updateProgress()
	{
		final long duration = service.getCurrentDuration();
		if ( duration > 0 ) {
			final int progress = (int) ( ( 100 * service.getCurrentPosition() ) / duration );

			// The animated setProgress overload exists only from API 24.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
				progressBar.setProgress( progress, true );
			}
			else {
				progressBar.setProgress( progress );
			}
		}
	}

	// Controller Listener
	private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
		@Override
		public void onMetadataChanged( MediaMetadataCompat metadata )
		{
			// New metadata means the item may have changed, so title, image and bar visibility are
			// refreshed.
			onUpdatePlayingItem();
		}

		@Override
		public void onPlaybackStateChanged( PlaybackStateCompat state )
		{
			updateInterfaceForState( state );
		}
	};

	// For connecting to service
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			connectedToAudioService = true;
			// The service must be stored before setUpControls, which reads its media session.
			MiniAudioPlayerFragment.this.service = ( (AudioPlayerService.Binder) service ).getService();

			// register to play control callbacks and update interface
			setUpControls();

			// make sure interface shows playing info
			onUpdatePlayingItem();
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
		}
	};
}
