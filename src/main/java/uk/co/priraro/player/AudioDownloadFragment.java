/*
 * A retained fragment that starts, tracks and cancels the download of one edition's audio and
 * shows its progress. The edition comes from the host activity's intent data in onAttach.
 * onActivityCreated then starts the download, unless an earlier cancel or finish has cleared
 * startDownload. Requests go to AudioDownloadManager as service intents; while resumed, the
 * fragment listens for its local progress and finished broadcasts and reads the figures back
 * through AudioDao. The startDownload flag is shared by the toggle, the receivers and the
 * Progressable runnable, and the fragment hides itself once the audio is ready.
 */
package uk.co.priraro.player;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priraro.articles.CurrentArticleDataProvider;

import uk.co.priraro.R;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.provider.dao.AudioDao;
import uk.co.priraro.provider.dao.EditionDateDao;
import uk.co.priraro.service.AudioDownloadManager;
import uk.co.priraro.util.UriUtils;
import uk.co.priraro.util.network.NetUtils;

public class AudioDownloadFragment extends Fragment {
    public static final String TAG = AudioDownloadFragment.class.getSimpleName();
    /**
     * A layout resource id is reused as the notification id; cancelDownloadNotificationMessage
     * clears that notification before each start.
     */
    private static final int NOTIFICATION_ID = R.id.action_audio_download;
    /**
     * These delays are used only by the single-section fallback: the first tick comes after 1500
     * ms, then one every 9000 ms.
     */
    public static final int INITIAL_DELAY_MILLI = 1500;
    public static final int DELAY_MILLIS = 9000;

    /**
     * Starts true so the first onActivityCreated begins a download. Because the instance is
     * retained, a false value set by cancel or finish survives a configuration change and stops
     * the download from restarting.
     */
    private boolean startDownload =  true;
    private CurrentArticleDataProvider articleData;
    private String editionId;
    private NotificationManager notificationManager;
    private Progressable onlyOneAudioToDownloadProgressable;
    private ToggleButton downLoadToggle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the cast fails, articleData stays null, and updateActionBar then skips the
            // per-article check.
            articleData = (CurrentArticleDataProvider) activity;
        } catch (ClassCastException cce) {
            // the host activity does not provide article data
        }
        Uri sectionUri = activity.getIntent().getData();
        editionId = UriUtils.getEditionId(sectionUri);

        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps fields such as startDownload and editionId across configuration changes, while
        // onAttach and onActivityCreated still run again for the new activity.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_audio_download, container, false);

        setupAreaToHideFragmentOnTouch(view);
        setupTheDownloadProgressBar(view);
        setupTheDownloadButton(view);

        return view;
    }

    private void setupAreaToHideFragmentOnTouch(View view) {
        View touchArea = view.findViewById(R.id.audio_download_outside_area);
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hide();
                // Returning false leaves the touch unconsumed, so the view still handles it as
                // usual.
                return false;
            }
        });
    }

    private void setupTheDownloadProgressBar(View view) {
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.audio_download_progress_bar);
        pb.setEnabled(false);
        // A maximum of 100 lets percentages from AudioDao be set on the bar directly.
        pb.setMax(100);
    }

    private void setupTheDownloadButton(View view) {
        downLoadToggle = (ToggleButton) view.findViewById(R.id.stop_audio_download);
        downLoadToggle.setTypeface(EconomistApplication.getSansBold());
        downLoadToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // The toggle has already flipped by the time onClick runs: checked means the user
                // asked to stop, and unchecked means resume. showResumeDownloadButton sets it
                // checked to show the resume state.
                if (downLoadToggle.isChecked()) {
                    cancelAudioDownload();
                }
                else {
                    startAudioDownloadProcess();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are off while the fragment is paused, so updateUI first catches up from
        // AudioDao, but only when a download is marked as in progress.
        updateUI();
        registerLifecycleReceivers();
    }

    private void updateUI() {
        AudioDao audioDao = new AudioDao(getActivity());
        if (audioDao.isAudioDownloading(editionId)){
            updateProgress();
            setDownloadText(editionId);
        }
    }

    private void registerLifecycleReceivers() {
        Context context = getActivity().getApplicationContext();

        IntentFilter progressBarUpdates = new IntentFilter(AudioDownloadManager.ACTION_UPDATE_PROGRESS_BAR);
        // Registered on the application context's local broadcast manager and removed again in
        // onPause.
        LocalBroadcastManager.getInstance(context).registerReceiver(audioProgressBarReceiver, progressBarUpdates);

        IntentFilter audioDownloadFinished = new IntentFilter(AudioDownloadManager.ACTION_FINISHED_AUDIO_DOWNLOAD);
        LocalBroadcastManager.getInstance(context).registerReceiver(audioDownloadFinishedReceiver, audioDownloadFinished);
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterLifecycleReceivers();
    }

    private void unregisterLifecycleReceivers() {
        Context context = getActivity().getApplicationContext();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(audioProgressBarReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(audioDownloadFinishedReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (startDownload) {
            startAudioDownloadProcess();
        }
    }

    public void toggleVisibility() {
        if (isAdded()) {
            if (isVisible()) {
                hide();
            }
            else {
                show();
            }
        }
    }

    public void hide() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.hide(this);
        ft.commit();
    }

    public void show() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.show(this);
        ft.commit();
    }

    private final BroadcastReceiver audioProgressBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateProgress();

            updateActionBar();
        }
    };

    private final BroadcastReceiver audioDownloadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag makes any pending Progressable reset the bar to 0 on its next run
            // instead of advancing it.
            setStartDownload(false);

            updateActionBar();

            AudioDao audioDao = new AudioDao(getActivity());
            int downloadProgress = audioDao.getDownloadProgress(editionId);
            // A finish below 100% is treated as interrupted, and the toggle is switched to its
            // resume state.
            if (downloadProgress < 100) {
                showResumeDownloadButton();
            }
        }
    };

    public void cancelAudioDownload() {
        Context context = getActivity();

        startDownload = false;

        // The pending fake-progress run is removed before the bar is reset, so it cannot post
        // itself again; the service is then asked to cancel.
        if (onlyOneAudioToDownloadProgressable != null) {
            ProgressBar bar = (ProgressBar) getView().findViewById(R.id.audio_download_progress_bar);
            if (bar != null) {
                bar.removeCallbacks(onlyOneAudioToDownloadProgressable);
                bar.setProgress(0);
            }
        }

        if (context != null) {
            context.startService(AudioDownloadManager.getIntentToCancelAudioDownload(context));
        }
    }

    class Progressable implements Runnable {
        private final ProgressBar bar;
        private final TextView percentText;
        
        Progressable(ProgressBar bar, TextView percentText) {
            this.bar = bar;
            this.percentText = percentText;
        }

        @Override
        public void run() {
            // Adds 5 every DELAY_MILLIS while the bar is below 70 and the download is still
            // running, then stops reposting. From a bar at 0, incrementProgressBy makes it 1, and
            // the runs then give 6, 11, and so on up to 71, reached at 118.5 s (1.5 s plus 13 × 9
            // s); the next run ends the chain.
            int progress = bar.getProgress();
            if (progress < 70 && startDownload) {
                progress = progress + 5;
                bar.setProgress(progress);
                percentText.setText(progress+"%");
                bar.postDelayed(this, DELAY_MILLIS);
            }
            else if(!startDownload){
                bar.setProgress(0);
                percentText.setText("0%");
            }
        }
    }

    private void updateProgress() {
        ProgressBar pb = (ProgressBar) getView().findViewById(R.id.audio_download_progress_bar);

        AudioDao audioDao = new AudioDao(getActivity());
        
        int overAllProgress = audioDao.getDownloadProgress(editionId);
        int nbAudioSection = audioDao.getNoOfAudioSections(editionId);

        TextView tv = (TextView) getView().findViewById(R.id.progress);

        // A single audio section gives no intermediate figures, so a timed Progressable fakes
        // progress up to about 70%. Each broadcast cancels the previous chain before posting a new
        // one, so only one chain runs, and each restart first nudges the bar up by 1.
        if (nbAudioSection == 1) {
            if (onlyOneAudioToDownloadProgressable != null) {
                pb.removeCallbacks(onlyOneAudioToDownloadProgressable);
            }
            onlyOneAudioToDownloadProgressable = new Progressable(pb, tv);
            pb.incrementProgressBy(1);
            pb.postDelayed(onlyOneAudioToDownloadProgressable, INITIAL_DELAY_MILLI);
        }
        else {
            // With several sections, the bar and the label show the overall percentage from
            // AudioDao.
            pb.setProgress(overAllProgress);

            tv.setText(overAllProgress+"%");
        }

    }

    private void startAudioDownloadProcess() {

        // The download notification is cleared whether or not the device is online.
        cancelDownloadNotificationMessage();

        if (online()) {
            startAudioDownload();
        }
        else {
            showResumeDownloadButton();
        }
    }

    private void cancelDownloadNotificationMessage() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private boolean online() {
        DialogManager.ActivityFragmentStatus activityFragmentStatus = (DialogManager.ActivityFragmentStatus) getActivity();
        DialogManager dialogManager = new DialogManager(getActivity(), getFragmentManager(), activityFragmentStatus);

        // A DialogManager built for this activity is handed to NetUtils with the connectivity
        // check. The activity must implement DialogManager.ActivityFragmentStatus, or the cast
        // above throws.
        return NetUtils.isNetworkConnected(getActivity(), dialogManager);
    }

    private void startAudioDownload() {
        Context context = getActivity();
        // Set before the service call so that Progressable and isDownloading see the download as
        // running.
        startDownload = true;
        context.startService(AudioDownloadManager.getIntentToDownloadAllAudio(context, editionId));

        setDownloadText(editionId);
    }

    private void showResumeDownloadButton() {
        downLoadToggle.setChecked(true);
    }

    private void setDownloadText(String editionId) {
        TextView tv = (TextView) getView().findViewById(R.id.audio_download_text);
        EditionDateDao dateDao = new EditionDateDao(getActivity());
        tv.setText(dateDao.getFormattedDateWithShortMonth(editionId) + " audio downloading");
    }

    private void setStartDownload(boolean b) {
        startDownload = b;
    }

    private void updateActionBar() {
        Activity parent = getActivity();
        AudioDao dao = new AudioDao(parent);
        // The fragment hides for either of two reasons: the whole edition's audio is ready, or the
        // current article's audio is downloaded. The options menu is then rebuilt so the action
        // items reflect the new state.
        if (dao.isAudioReady(editionId)) {
            hide();
        }

        if (articleData != null && dao.isAudioDownloaded(Long.toString(articleData.getArticleId()))) {
            hide();
        }

        parent.invalidateOptionsMenu();
    }

    public boolean isDownloading() {
        // True only while a download is flagged, the view has been built, and the toggle is not in
        // its stopped or resume state.
        return startDownload && downLoadToggle != null && !downLoadToggle.isChecked();
    }
}
