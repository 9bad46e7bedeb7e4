/*
 * Shows audio player controls for one edition and drives a bound PlayerService through the
 * IPlayerAccess binder interface. onStart wires the buttons and seek bar, then binds the service.
 * When the connection arrives, the fragment registers a callback, gives the service the edition's
 * playlist, may queue the host's article, and refreshes the view. setPlayerState is the shared
 * refresh path used by lifecycle methods, show and toggle, button clicks and service callbacks. A
 * runnable re-posts itself every second to feed the playback position to a main-thread handler.
 * Visibility and played editions are kept in SharedPreferences named after the class.
 */
package uk.co.priraro.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priraro.articles.CurrentArticleDataProvider;

import java.util.HashSet;
import java.util.Set;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.provider.dao.AudioDao;

public class PlayerFragment extends Fragment
{
    private static final String TAG = PlayerFragment.class.getSimpleName();
    /**
     * Preference keys: EDITIONS_PLAYED holds the set of edition ids where playback was started
     * from this fragment, and SHOW_PLAYER holds whether the fragment was visible at its last
     * pause.
     */
    private static final String EDITIONS_PLAYED = "EDITIONS_PLAYED";
    private static final String SHOW_PLAYER = "SHOW_PLAYER";
    /**
     * Argument key written by the one-argument constructor and read back by getEditionId.
     */
    private static final String KEY_EDITION_ID = "edition id";

    /**
     * Host activity seen as an article provider; it stays null when the host does not implement
     * CurrentArticleDataProvider, which setCurrentArticle and setPlayCurrentButtonState check for.
     */
    private CurrentArticleDataProvider articleData;
	
    /**
     * Set when a seek-bar drag paused audio that was playing, so that releasing the thumb restarts
     * it; a drag over already paused audio leaves it false.
     */
    protected boolean shouldResume;
    /**
     * Null until the service connects and again after it disconnects; most methods return early or
     * skip their service calls while it is null.
     */
    private IPlayerAccess playerInterface;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				Log.d(TAG, "player service connected");
                // The callback is registered before the playlist is set and the article chosen, so
                // onSongLoaded events caused by those calls reach this fragment.
                playerInterface = IPlayerAccess.Stub.asInterface(service);
                playerInterface.setCallback(playerCallback);
                Log.d(TAG, "is playing: " + playerInterface.isPlaying());
                AudioDao audioDao = new AudioDao(getActivity());
                // The playlist URI comes from AudioDao for this fragment's edition id, then the
                // view and notification are refreshed from the service's state.
                final Uri playList = audioDao.getPlayList(getEditionId());
                playerInterface.setPlayList(playList);
                setCurrentArticle();
                setPlayerState();
                setNotificationService();
			} catch (Exception ex) {
				Log.e(TAG, "Error initializing the playerInterface", ex);
			}
			
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "player service disconnected");
			playerInterface = null;			
		}
	}; 

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that is not a CurrentArticleDataProvider makes the cast throw; the exception
            // is swallowed and articleData stays null.
            articleData = (CurrentArticleDataProvider) activity;
        }
        catch (ClassCastException e) { }
    }

    /**
     * Reads the visibility saved by onPause, defaulting to false when nothing has been stored yet.
     */
    public static boolean isShowing(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PlayerFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        return preferences.getBoolean(SHOW_PLAYER, false);
    }

    public PlayerFragment()
    {
        // A retained instance survives configuration changes, so the binder, the connection and
        // the handler are kept instead of being rebuilt with a new fragment.
        setRetainInstance(true);
    }

    /**
     * Passes empty strings as title and headline while no service is connected; it needs the
     * fragment's view to exist because it takes its context from it.
     */
    protected void setNotificationService() throws RemoteException {
		String headline = "";
		String title = "";
		if (playerInterface != null) {
			title = playerInterface.getSongTitle();
			headline = playerInterface.getSongHeadline();
		}
		NotificationPlayerService.createNotification(this.getView().getContext(), false, title, headline);

	}
    
    /**
     * The edition id goes into the arguments bundle rather than a field, so it is restored when
     * the framework recreates the fragment through the no-argument constructor.
     */
    public PlayerFragment(String editionId)
    {
        this();
        Bundle data = new Bundle();
        data.putString(KEY_EDITION_ID, editionId);
        this.setArguments(data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_audio_player, container, false);
        setupAreaToHideFragmentOnTouch(view);
        return view;
    }

    private void setupAreaToHideFragmentOnTouch(View view)
    {
        View touchArea = view.findViewById(R.id.audio_player_outside_area);
        touchArea.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Returning false leaves the touch unconsumed, so it is not treated as handled
                // after hiding.
                hide();
                return false;
            }
        });
    }

    @Override
    public void onStart()
    {
        // Controls are wired before binding, because onServiceConnected immediately refreshes
        // those views. The application context is used for binding, and onDestroy unbinds with the
        // same context.
        setupPlayerControls();
        Intent intent = new Intent(getActivity(), PlayerService.class);
        getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "playerfragment on resume");
        setPlayerState();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the once-per-second position polling while the fragment is paused; onResume
        // restarts it through setPlayerState.
        if (updateTimeRunnable != null)
        {
            timeUpdatesHandler.removeCallbacks(updateTimeRunnable);
        }
        storeShowPlayerInPreferences();
        showNotificationPlayerIfPlaying();
    }

    private void storeShowPlayerInPreferences()
    {
        SharedPreferences settings = getActivity().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // isVisible is false when the fragment is hidden by hide(), so a hidden player is
        // remembered as not showing.
        editor.putBoolean(SHOW_PLAYER, isVisible());
        editor.commit();
    }


	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getApplicationContext().unbindService(serviceConnection);
	}

    /**
     * Swaps the on-screen player for a notification, but only while the service reports that audio
     * is playing; a RemoteException is printed and nothing is shown.
     */
    private void showNotificationPlayerIfPlaying()
    {
        try
        {
            if (playerInterface != null && playerInterface.isPlaying())
            {
                Log.d(TAG, "show notification player if playing");
                String title = playerInterface.getSongTitle();
                String headline = playerInterface.getSongHeadline();
                NotificationPlayerService.createNotification(getActivity(), true, title, headline);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The transaction commit is asynchronous; the notification created by hide or onPause is
     * dismissed so that the notification and the on-screen player are not both shown.
     */
    public void show() {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.show(this);
        transaction.commit();
        if (getView() != null)
        {
            NotificationPlayerService.dismissNotification(getView().getContext());
        }
        setPlayerState();
    }

    public void hide() {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(this);
        transaction.commit();
        showNotificationPlayerIfPlaying();
    }
    
    /**
     * Does nothing unless the fragment is added; in both branches the state is refreshed again
     * after show or hide.
     */
    public void toggle()
    {
        if (isAdded()) {
            if (isVisible()) {
                hide();
            } else {
                show();
            }
            setPlayerState();
        }
    }

	/**
	 * Returns the id stored by the one-argument constructor.
	 */
	private String getEditionId() {
		return getArguments().getString(KEY_EDITION_ID);
	}

	private void setupPlayerControls()
    {
		final View view = getView();
		setupButtons(view);
        setupSeekBar(view);

        Activity activity = getActivity();
        // Inside the Content activity the play-current-article button starts out hidden.
        if(activity != null && activity instanceof Content) {
            View playCurrentArticlebtn = view.findViewById(R.id.playCurrentArticle);
            playCurrentArticlebtn.setVisibility(View.GONE);
        }
	}

    /**
     * A drag pauses playback at its start and resumes at its end if it was playing before. Only
     * user moves seek, so the handler's once-per-second setProgress calls, which arrive with
     * fromUser false, never send scrollTo back to the service.
     */
    private void setupSeekBar(View view){
        SeekBar timeSeekBar = (SeekBar) view.findViewById(R.id.audio_player_time_seek_bar);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (shouldResume)
                {
                    try {
                        playerInterface.play();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                shouldResume = false;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (playerInterface == null) return;
                try {
                    if(playerInterface.isPaused()) {
                        shouldResume = false;
                    }
                    else {
                    	playerInterface.pause();
                        shouldResume = true;
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser && playerInterface != null)
                {
                	try {
						playerInterface.scrollTo(progress);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
                }
            }
        });

    }

    private void setupButtons(View view)
    {
        // play/pause button
        view.findViewById(R.id.audio_player_btn_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayOrPause();
            }
        });
        // skip backward button
        view.findViewById(R.id.audio_player_btn_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevious();
            }
        });

        // skip forward button
        view.findViewById(R.id.audio_player_btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onNext();
            }
        });

        // play current Article
        view.findViewById(R.id.playCurrentArticle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onPlayCurrentArticle();
              Log.d(TAG, "play current Article..");

            }
        });
        
        // open the article that is playing
        view.findViewById(R.id.audio_title_panel).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if(playerInterface != null) {
        			try {
        				long articleId = playerInterface.getSongId();
        				String editionId = getEditionId();

						// Builds the article URI as the edition URI, then the edition id, the
						// article path name and the playing song's id, and opens it with
						// ACTION_VIEW plus the article id extra.
						final Uri sectionsUri = Economist.Edition.URI.
								buildUpon().
								appendPath(editionId).
								appendPath(Economist.Article.NAME).
								build();
						Uri articlesUri = Uri.withAppendedPath(sectionsUri, Long.toString(articleId));
						Intent intent = new Intent(Intent.ACTION_VIEW, articlesUri);
						intent.putExtra("uk.co.priraro.Extra.ARTICLE_ID_EXTRA", articleId);
						intent.putExtra("Table of contents", true);
						startActivity(intent);
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
        		}
        	}
		});
    }

	/**
	 * Switches the service to the host's article, starts playback and records this edition as
	 * played.
	 */
	private void onPlayCurrentArticle()
	{
		if (playerInterface == null) return;
		try
		{
            playerInterface.playArticle(articleData.getArticleId());

			playerInterface.play();
            savePlayedEdition();
		}
		catch (RemoteException e)
		{
			Log.e(TAG, e.toString());
		}

	}

    private void savePlayedEdition()
    {
        SharedPreferences settings = getActivity().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        // copy, as the set returned by the preferences must not be modified
        Set<String> editions = new HashSet<String>(settings.getStringSet(EDITIONS_PLAYED, new HashSet<String>()));

        // Adding an id that is already present leaves the set unchanged, so repeated plays store
        // each edition once; commit writes synchronously.
        editions.add(getEditionId());

        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(EDITIONS_PLAYED, editions);
        editor.commit();
    }

    /**
     * True only when the stored set contains this edition's id. setCurrentArticle uses this so
     * that reconnecting for an edition already played does not jump back to the host's article.
     */
    private boolean editionHasBeenPlayed()
    {
        SharedPreferences settings = getActivity().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        Set<String> editions = settings.getStringSet(EDITIONS_PLAYED, new HashSet<String>());

        if(editions == null || !editions.contains(getEditionId())) return false;
        Log.d(TAG, "has been played");
        return true;
    }

	/**
	 * Decides between pause and play from the service's isPlaying; only starting playback records
	 * the edition. The view is refreshed even after a RemoteException.
	 */
	private void onPlayOrPause() {
		if (playerInterface == null) return;
		try {
			Log.d(TAG, "current songID: " + playerInterface.getSongId());
			Log.d(TAG, "Title: " + playerInterface.getSongTitle());
            Log.d(TAG, "callback: " + playerCallback);

			if (playerInterface.isPlaying()) {
				playerInterface.pause();

			} else {
				playerInterface.play();
                savePlayedEdition();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		setPlayerState();
	}
	
	private void onPrevious()
	{
		if (playerInterface != null)
		{
			try
			{
				playerInterface.loadPrevious();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
	}

	private void onNext()
	{
		if (playerInterface != null)
		{
			try
			{
				playerInterface.loadNext();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checked means playing; the not-connected case shows unchecked. The skip buttons are updated
	 * with it, and nothing happens when the fragment has no view.
	 */
	private void setPlayButtonState() throws RemoteException {
		if(getView() != null) {
			final ToggleButton playPause = (ToggleButton) getView().findViewById(R.id.audio_player_btn_play_pause);
			if(playerInterface != null && playerInterface.isPlaying())
				playPause.setChecked(true);
			else
                playPause.setChecked(false);
			setPreviousNextButtonState();
		}
	}

    /**
     * INVISIBLE keeps each button's layout space, so the row does not shift; previous is hidden on
     * the first song and next on the last, and both are shown while not connected.
     */
    private void setPreviousNextButtonState() throws RemoteException {
		if (playerInterface != null && playerInterface.isFirstSong())
			getPreviousButton().setVisibility(View.INVISIBLE);
		else
			getPreviousButton().setVisibility(View.VISIBLE);
		if (playerInterface != null && playerInterface.isLastSong())
			getNexButton().setVisibility(View.INVISIBLE);
		else
			getNexButton().setVisibility(View.VISIBLE);
	}
    
	/**
	 * Chooses the playing or default headphone drawable from the flag; it needs the fragment's
	 * view to exist.
	 */
	private void setHeadphoneIcon(boolean playing)
	{
	    ImageView image = (ImageView) getView().findViewById(R.id.audio_player_ic_headphones);
	    if (playing)
	    {
	    	image.setImageResource(R.drawable.headphones_playing_small);
		}
	    else
	    {
	        image.setImageResource(R.drawable.ic_audio_headphones_default);
	    }
	}

	/**
	 * A non-empty title gets a trailing colon and the headline a leading space, so title "Britain"
	 * and headline "Budget" display as "Britain:" and " Budget" in two adjacent views.
	 */
	private void setTitle() throws RemoteException{
		if(playerInterface != null) {
			String headline = playerInterface.getSongHeadline();
			String title = playerInterface.getSongTitle();

			if (title != null && !title.isEmpty())
			{
				title = title + ":";
			}

			getArticleFly().setText(title);
			getArticleTitle().setText(" " + headline);

		}
	}


	/**
	 * Created without a Looper argument, the handler uses the looper of the thread that builds the
	 * fragment, the main thread, so view updates happen there; msg.obj carries the position in
	 * milliseconds.
	 */
	private final Handler timeUpdatesHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(getView() != null) {
				int currentPosition = (Integer)msg.obj;
				getSeekBar().setProgress(currentPosition);
				getElapsedTimeTextView().setText(getTimeString(currentPosition));			
			}
		}
	};

	/**
	 * Posts the runnable once; it keeps itself going by re-posting.
	 */
	public void getTimelyUpdates() {
		timeUpdatesHandler.post(updateTimeRunnable);
	}

	/**
	 * Reads the position, sends it to the handler, and re-posts itself after 1000 ms only while
	 * the position is below the song duration; for a 60000 ms song, a reading of 60000 ends the
	 * chain. A RemoteException removes any pending posts of this runnable.
	 */
	private Runnable updateTimeRunnable = new Runnable() {

		private int currentPosition;

		@Override
		public void run() {
			if (playerInterface == null) return;
			try {
				currentPosition = playerInterface.getCurrentPositionInSong();
				final Message message = new Message();

				message.obj = currentPosition;
				//send a message back to the main thread
				if(timeUpdatesHandler != null)
					timeUpdatesHandler.sendMessage(message);
				if( playerInterface != null && currentPosition < playerInterface.getSongDuration() )
					timeUpdatesHandler.postDelayed(this, 1000);		
			} catch (RemoteException e) {
				e.printStackTrace();
				if(timeUpdatesHandler != null)
					timeUpdatesHandler.removeCallbacks(this);
			}
		}
	};
	
	/**
	 * Drops whole hours and formats minutes and seconds: 3725000 ms leaves 125000 after the hour
	 * modulo, giving 2 minutes and 5 seconds, so "02:05".
	 */
	private String getTimeString(long millis) {
		StringBuffer buf = new StringBuffer();

		int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
		int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

		buf
		.append(String.format("%02d", minutes))
		.append(":")
		.append(String.format("%02d", seconds));

		return buf.toString();
	}

	/**
	 * When connected, sets the seek bar range to the song duration in milliseconds so that
	 * progress and scrollTo use the same unit, shows the total time and starts the polling.
	 */
	private void setupSeekBar() throws RemoteException {
		if (playerInterface != null) {
			int time = playerInterface.getSongDuration();
			getSeekBar().setMax(time);
			getTotalTimeTextView().setText(getTimeString(time));
			getTimelyUpdates();
		}
	}

	private SeekBar getSeekBar() {
		return (SeekBar) getView().findViewById(R.id.audio_player_time_seek_bar);
	}

	private TextView getElapsedTimeTextView() {
		return (TextView) this.getView().findViewById(R.id.audio_player_time_elapsed);
	}

	private TextView getTotalTimeTextView() {
		return (TextView)  this.getView().findViewById(R.id.audio_player_time_total);
	}

	private TextView getArticleFly() {
		return (TextView) getView().findViewById(R.id.audio_player_article_fly);
	}

	private TextView getArticleTitle() {
		return (TextView) getView().findViewById(R.id.audio_player_article_title);
	}

	private Button getPreviousButton()
	{
		return (Button) getView().findViewById(R.id.audio_player_btn_previous);
	}

	private Button getNexButton()
	{
		return (Button) getView().findViewById(R.id.audio_player_btn_next);
	}

	/**
	 * Runs title, buttons, then seek bar; a RemoteException skips the steps after it, but the
	 * play-current button state is still updated.
	 */
	private void setPlayerState() {
		try {
			setTitle();
			setPlayButtonState();
			setupSeekBar();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        setPlayCurrentButtonState();
	}

    /**
     * Hides the play-current-article button when the service's song id equals the host's article
     * id. It returns early when not connected, detached, or when the host is not an article
     * provider.
     */
    public void setPlayCurrentButtonState(){
        if(playerInterface == null || getActivity() == null || articleData == null)
            return;
        try {
            if((playerInterface.getSongId() == articleData.getArticleId()))
                getView().findViewById(R.id.playCurrentArticle).setVisibility(View.GONE);
            else
                getView().findViewById(R.id.playCurrentArticle).setVisibility(View.VISIBLE);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * For an edition not yet played, points the service at the host's article without starting
     * playback.
     */
    private void setCurrentArticle()
    {
        if (!editionHasBeenPlayed() && articleData != null)
        {
            try {
                playerInterface.playArticle(articleData.getArticleId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Callbacks from the service: started and paused refresh the play and skip buttons,
	 * onSongLoaded does a full refresh, and the other events are ignored.
	 */
	private final IPlayerResponse.Stub playerCallback =  new IPlayerResponse.Stub(){

		@Override
		public void isStarted() throws RemoteException {
			Log.d(TAG, " callback is started");
			setPlayButtonState();
		}

		@Override
		public void isPaused() throws RemoteException {
			Log.d(TAG, " callback is paused");
			setPlayButtonState();
		}

		@Override
		public void isStopped() throws RemoteException {
		}

		@Override
		public void isReset() throws RemoteException {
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
		public void onSongLoaded(int position) throws RemoteException {
			// The position argument is not used; the id and all displayed state are read back from
			// the service.
			Log.d(TAG, "Song loaded " + playerInterface.getSongId());
			setPlayerState();
		}

	};


}
