/*
 * Shows a horizontal gallery of issue covers, fed by a cursor loader over current editions for the
 * user's region, and lets the user open, download or delete an issue from it. Each tap asks a
 * bound download service whether to open the issue, resume a download or start one. Progress
 * broadcasts from that service drive a pin-shaped progress button on the selected cover.
 * Content-provider changes are coalesced through a delayed runnable that requeries the adapter's
 * cursor. The selected position and issue id are kept in fields so the selection survives reloads,
 * state restore and arrow navigation, and when a visible details frame exists each selection also
 * replaces a details fragment.
 */
package uk.co.priraro.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.mutualmobile.androidshared.utils.MMLogger;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.adapter.IssueAdapter;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.dialog.ManualDowloadNotificationDialog;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.service.IssueCleanUp;
import uk.co.priraro.service.lifecycle.EditionDownloadNotifier;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;
import uk.co.priraro.view.IssueGallery;
import uk.co.priraro.view.PinProgressButton;

public class IssueCovers extends EconomistFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Bundle key for the selected issue id written in onSaveInstanceState and read back in
	 * onActivityCreated; it holds an id, not a position.
	 */
	private static final String BUNDLE_CURR_ISSUE_INDEX = "cover_issue";

	/**
	 * Delay in milliseconds used both to coalesce content-change refreshes and to defer the arrow
	 * fade after a touch.
	 */
	private static final long DELAY_REFRESH = 750L;

	/**
	 * Progress maximum that showProgressBar sets, when no broadcast has supplied one, if the user
	 * has access to the selected edition.
	 */
	private static final int TEMP_PROGRESS_MAX_SUBSCRIBER = 50;

	/**
	 * Progress maximum that showProgressBar sets, when no broadcast has supplied one, if the user
	 * lacks access to the selected edition.
	 */
	private static final int TEMP_PROGRESS_MAX_HIGHLIGHTS = 3;

	/**
	 * Sentinel meaning "no position"; also marks progressMax as not yet known and is compared
	 * against lastKnownGalleryIssueId.
	 */
	private static final int INVALID_POSITION = -1;

	private IssueGallery coverGallery;

	private IssueAdapter adapter;

	/**
	 * True when the activity layout has a visible issue_details frame; only then does a selection
	 * replace the details fragment.
	 */
	boolean dualPane;

	/**
	 * Set and cleared by mConnection; while it is null, tapping a cover does nothing except
	 * restore the cover's opacity.
	 */
	private EditionDownloadManager editionDownloadManager;

	private View leftArrow;

	/**
	 * Read from preferences in onAttach; bounds positions taken from the launching intent and
	 * decides when the right arrow hides.
	 */
	private int numberOfCovers;

	private View rightArrow;

	/**
	 * Guards bind and unbind so repeated calls from onActivityCreated, onResume, onPause and
	 * onDestroy bind or unbind at most once each.
	 */
	private boolean isBound = false;

	/**
	 * Set when the delete dialog registers cleanupReceiver, so onPause unregisters it only after
	 * it was registered.
	 */
	private boolean cleanUpRegistered = false;

	/**
	 * Last selected gallery position, written by showIssueDetailsArea, adapter refreshes and
	 * refreshCoversToUpdatedPosotion; read by the progress methods and arrow moves.
	 */
	private int lastKnownGalleryPosition = INVALID_POSITION;

	private boolean isSubscriber;

	/**
	 * Issue id saved across state restore; used to find the same cover again after the cursor is
	 * loaded or replaced.
	 */
	private long lastKnownGalleryIssueId = -1;

	/**
	 * True while no refresh is pending; coverObserver clears it and updateGallery sets it back, so
	 * a burst of changes posts one refresh.
	 */
	private boolean hasReceivedChanges = true;

	/**
	 * Handler on the looper of the constructing thread; it delivers coverObserver callbacks and
	 * runs the delayed gallery refresh.
	 */
	private Handler handler = new Handler();

	private View arrows;

	/**
	 * Update the progress whilst downloading
	 */
	private final BroadcastReceiver downloadUpdatesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				String action = intent.getAction();

				if (action.equals("uk.co.priraro.EDITION_DOWNLOAD_DONE")) {
					hideProgressBar();
				} else if (action.equals("uk.co.priraro.EDITION_DOWNLOAD_PROGRESS")) {
					// Progress extras default to 1 and -1; a max of -1 lets showProgressBar choose
					// its own maximum when the bar first becomes visible.
					currentProgress = intent.getIntExtra(
							"progress", 1);
					progressMax = intent.getIntExtra(
							"progress_max",
							INVALID_POSITION);
					// Re-reads the gallery's current selection, then refreshes the details pane
					// and shows or hides the progress bar with the new values.
					ensureProgessandDetailsUpToDate();
				}
			}

			catch (Exception err) {
				MMLogger.logError("TheEconomist", "Error occurred", err);
			}
		}
	};

	/**
	 * Shows a toast and refreshes the progress bar when an issue clean-up
	 * has finished.
	 */
	private final BroadcastReceiver cleanupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean onlyAudio = intent.getBooleanExtra(
					"uk.co.priraro.extras.AUDIO", false);
			Toast.makeText(
					context,
					onlyAudio ? R.string.toast_audio_only_issue_deleted
							: R.string.toast_issue_deleted, Toast.LENGTH_SHORT)
					.show();
			long id = intent.getLongExtra("uk.co.priraro.extras.ID", -1L);
			// An audio-only clean-up leaves the issue itself in place, so the progress bar is only
			// updated after a full delete.
			if (!onlyAudio) {
				hideProgressBar();
			}
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in this process, so its binder is cast to LocalBinder to reach the
			// service object directly.
			editionDownloadManager = ((EditionDownloadManager.LocalBinder) service)
					.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			editionDownloadManager = null;
		}
	};

	private final ContentObserver coverObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			// Only the first change of a burst posts a refresh; later ones are dropped until
			// updateGallery resets the flag.
			if (hasReceivedChanges) {
				hasReceivedChanges = false;

				// Delay refreshing the gallery so that changes arriving
				// close together result in a single refresh.
				handler.postDelayed(updateGallery, DELAY_REFRESH);
			}
		}
	};

	private final Runnable updateGallery = new Runnable() {
		public void run() {
			updateGallery();
		}
	};

	private final AdapterView.OnItemClickListener galleryClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(
				AdapterView<?> parent,
				View v, int position, long id) {
			if (id != -1L) {

				handleIssueSelection(v, id);

			}

		}

	};

	private boolean isOnCreate = false;
	protected int currentProgress;

	/**
	 * Opens or downloads the issue at lastKnownGalleryPosition, for callers outside the gallery's
	 * click listener.
	 */
	public void openSelectedIssue(View v) {
		handleIssueSelection(v, getSelectedIssueId());
	}

	public long getSelectedIssueId() {
		return adapter.getItemId(lastKnownGalleryPosition);
	}

	

	/**
	 * While the service is unbound nothing happens but the opacity reset. Started but unfinished
	 * resumes after a ping; finished and on disk is tracked and opened; finished but not on disk
	 * shows an error toast; never started downloads after a ping and may show the first-time
	 * dialog.
	 */
	private void handleIssueSelection(View v, long editionID) {
		if (editionDownloadManager != null) {
			if (editionDownloadManager.isEditionStarted(editionID)) {
				if (!editionDownloadManager.isEditionFinished(editionID)) {

					editionIncomplete(editionID);

				} else if (Economist.Edition.isDownloaded(context, editionID)) {
					// Track the edition view
					Analytics.track().eventViewEdition(
							getActivity().getApplicationContext(), editionID);

					currentProgress = 0;

					startActivity(Content.getIntent(editionID));
				} else {
					Toast.makeText(context,
							R.string.issue_corrupt_error, Toast.LENGTH_LONG).show();
				}

			} else {
				editionNotDownloaded(editionID);

				// checkForDialog clears this first-time flag once it has run, so the dialog choice
				// is made only on the first manual download.
				if (PreferenceUtil
						.getFirstCheckForPushandAutoDownload(getActivity()
								.getApplicationContext())) {
					checkForDialog();
				}

			}
		}
		// Restores full opacity on the tapped cover, whichever branch ran above.
		ImageView coverImage = (ImageView) v
				.findViewById(R.id.issue_cover_image);
		if (coverImage != null) {
			coverImage.setAlpha(1f);
		}
	}

	/**
	 * Picks one dialog variant by which settings are off: option 1 when auto-download is on but
	 * notifications are off, 2 when notifications are on but auto-download is off, 3 when both are
	 * off; when both are on no dialog is shown.
	 */
	private void checkForDialog() {
		if (shouldAutoDownload()
				&& !PreferenceUtil.shouldNotifyNewIssueAvailable((getActivity()))) {

			showDialog(
					R.string.dialog_title_first_manual_download_notificaitons,
					R.string.dialog_notification_message_first_notification_off,
					1);

		} else if (PreferenceUtil.shouldNotifyNewIssueAvailable(getActivity())
				&& !shouldAutoDownload()) {
			showDialog(
					R.string.dialog_title_first_manual_download_autodownload,
					R.string.dialog_notification_message_first_autodownload_off,
					2);
		} else if (!PreferenceUtil.shouldNotifyNewIssueAvailable(getActivity())
				&& !shouldAutoDownload()) {
			showDialog(
					R.string.dialog_title_first_manual_download_autodownload_notification,
					R.string.dialog_notification_message_first_notificaiton_autodownload_off,
					3);
		}
		PreferenceUtil.setFirstCheckForPushandAutoDownload(editionDownloadManager, false);

	}

	/**
	 * Auto-download counts as on if either the 3G or the Wi-Fi text-and-images setting is enabled.
	 */
	private boolean shouldAutoDownload() {
		return PreferenceUtil.isTextImages3GAutoDownload(getActivity())
				|| PreferenceUtil.isTextImagesWifiAutoDownload(getActivity());
	}

	private void showDialog(int title, int message, int option) {
		DialogFragment newFragment = ManualDowloadNotificationDialog
				.newInstance(getResources().getString(title),
						getResources().getString(message), option);
		newFragment.show(getFragmentManager(), "dialog");
	}

	/**
	 * Restarts the download only if the connectivity ping succeeds; on failure a long toast
	 * reports the incomplete download.
	 */
	private void editionIncomplete(final long editionId) {
		NetUtils.isOnline(getActivity(), true, new PingUtil.OnPingResultListener() {

			@Override
			public void onPingSuccess() {
				startDownload(editionId);
			}

			@Override
			public void onPingFail() {
				Toast.makeText(
						getActivity(),
						getString(R.string.notification_incomplete_download_of_issue),
						Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Same ping check for an edition never started; ping failure handling comes from
	 * DefaultPingResultListener.
	 */
	private void editionNotDownloaded(final long editionId) {
		NetUtils.isOnline(getActivity(), true,
				new PingUtil.DefaultPingResultListener(getActivity()) {

					@Override
					public void onPingSuccess() {
						startDownload(editionId);
					}

				});
	}

	/**
	 * Runs only while the fragment is attached and the edition has an issue date. If the service
	 * reports the edition already downloading, that call may show a toast and nothing is
	 * restarted. Progress resets to 0 and the bar shows only if the service reports the edition
	 * downloading right after the start.
	 */
	protected void startDownload(long editionId) {
		Activity activity = getActivity();
		if (activity != null) {
			String issueDate = Query.getIssueDateFromEditionId(
					activity.getContentResolver(), editionId);
			if (issueDate != null
					&& !editionDownloadManager
							.isDownloadingAndShowToastAlterIfNecessary(editionId)) {

				checkAndSetLatestIssuePreference(issueDate);

				// Subscriber state is read again here so the service receives its current value
				// for this download.
				isSubscriber = ((SubscriberManager) activity
						.getApplicationContext()).isSubscriber();
				Uri editionUri = Query.getEditionUri(activity, editionId);
				if (Log.verboseLoggingEnabled()) {
					Log.v("Starting edition download for " + editionId);
				}
				editionDownloadManager.startDownload(editionUri, isSubscriber,
						false, false);

				if (isIssueDownloading(editionId)) {
					currentProgress = 0;
					showProgressBar();
				}
			}
		}
	}

	/**
	 * Records the first-issue preference when the edition's date string equals the decimal form of
	 * the newest issue's date returned by the query.
	 */
	private void checkAndSetLatestIssuePreference(String issueDate) {
		int date = Query.getDateOfNewIssue(getActivity());

		if (issueDate.equals("" + date)) {
			PreferenceUtil.setFirstIssue(getActivity(), date);
		}
	}

	/**
	 * Builds a confirmation dialog whose custom title holds a delete-audio checkbox; "No" only
	 * dismisses, "Yes" starts the clean-up service with the checkbox state.
	 */
	private AlertDialog createDeleteDialog(final Activity activity, final Long id) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setCancelable(true);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.delete_dialog, null);
		dialogBuilder.setCustomTitle(view);

		final CheckBox deleteAudioCheckbox = (CheckBox) view
				.findViewById(R.id.delete_audio_checkbox);

		dialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});

		dialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean deleteAudio = deleteAudioCheckbox.isChecked();
						// The receiver is registered before the service starts so its end
						// broadcast has a listener, and the flag lets onPause unregister it.
						activity.registerReceiver(cleanupReceiver,
								IssueCleanUp.CLEAN_UP_END_FILTER);
						cleanUpRegistered = true;
						activity.startService(IssueCleanUp
								.createIntent(id, deleteAudio));
					}
				}).create();

		return dialogBuilder.create();
	}

	/**
	 * Maximum for the pin progress; -1 until a progress broadcast or showProgressBar sets it.
	 */
	protected int progressMax = INVALID_POSITION;

	/**
	 * Show the progress bar
	 */
	private void showProgressBar() {

		try {

			// Works on the pin_progress view inside the gallery's selected child; any failure,
			// such as no selected view, is logged rather than thrown.
			PinProgressButton progress = (PinProgressButton) coverGallery
					.getSelectedView().findViewById(R.id.pin_progress);
			// Fade-in and the default maximum apply only when the bar turns visible. Example: bar
			// hidden, progressMax -1, user without access to the edition gives max 3 and progress
			// currentProgress; later calls only update max and progress.
			if (progress.getVisibility() != View.VISIBLE) {
				if (progressMax == INVALID_POSITION) {
					if (!((SubscriberManager) getActivity()
							.getApplicationContext())
							.hasAccessToEditionId(adapter
									.getItemId(lastKnownGalleryPosition))) {
						progressMax = TEMP_PROGRESS_MAX_HIGHLIGHTS;
					} else {
						progressMax = TEMP_PROGRESS_MAX_SUBSCRIBER;
					}
				}
				progress.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.fade_in));
				progress.setVisibility(View.VISIBLE);
			}
			progress.setMax(progressMax);
			progress.setProgress(currentProgress);

		}

		catch (Exception err) {
			MMLogger.logError("TheEconomist", "Error occurred", err);
		}
	}

	/**
	 * Hides the progress bar, or shows it in its finished state if the
	 * selected issue is downloaded.
	 */
	private void hideProgressBar() {

		try {

			// Ends in one of three states: downloaded shows the bar full, accessible to a
			// non-subscriber shows it with progress -100, anything else hides it.
			PinProgressButton progress = (PinProgressButton) coverGallery
					.getSelectedView().findViewById(R.id.pin_progress);
			if (Economist.Edition.isDownloaded(getActivity(),
					adapter.getItemId(lastKnownGalleryPosition))) {
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(progress.getMax());
			} else if (((SubscriberManager) getActivity()
					.getApplicationContext())
					.hasAccessToEditionId(getSelectedIssueId())
					&& !((SubscriberManager) getActivity()
							.getApplicationContext()).isSubscriber()) {
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(-100);
			} else {
				progress.setVisibility(View.INVISIBLE);
			}

		}

		catch (Exception err) {
			MMLogger.logError("TheEconomist", "Error occurred", err);
		}
	}

	/**
	 * Position overload asks the service by edition date, the id overload below by edition id;
	 * both return false while the service is unbound.
	 */
	private boolean isIssueDownloading(int position) {
		if (editionDownloadManager == null)
			return false;
		else {
			String issueDate = adapter.getEditionDate(position);
			return editionDownloadManager.isIssueDownloading(issueDate);
		}
	}

	private boolean isIssueDownloading(long editionId) {
		if (editionDownloadManager == null)
			return false;
		else {
			return editionDownloadManager.isIssueDownloading(editionId);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cover count is read once per attach from preferences.
		numberOfCovers = PreferenceUtil.getLibraryNumberOfCovers(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binding starts here and again in onResume; isBound makes the second call do nothing.
		doBindDownloadManager();
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(BUNDLE_CURR_ISSUE_INDEX)) {
			lastKnownGalleryIssueId = savedInstanceState
					.getLong(BUNDLE_CURR_ISSUE_INDEX);
		}

		isSubscriber = ((SubscriberManager) (SubscriberManager) getActivity()
				.getApplicationContext()).isSubscriber();
		View detailsFrame = getActivity().findViewById(R.id.issue_details);
		dualPane = detailsFrame != null
				&& detailsFrame.getVisibility() == View.VISIBLE;
		isOnCreate = true;
		// Loader 0 queries current editions; onLoadFinished then restores the selection.
		getLoaderManager().initLoader(0, null, this);

		// With no saved issue id, Library.getPosition picks the initial cover from the launching
		// intent and numberOfCovers.
		if (lastKnownGalleryIssueId == INVALID_POSITION) {
			Intent intent = getActivity().getIntent();
			int position = Library.getPosition(intent, numberOfCovers);
			coverGallery.setSelection(position);
			MMLogger.logInfo("TheEconomist", "Inside Reset the covers when -1");
		}
	}

	private void doBindDownloadManager() {
		if (!isBound) {
			// Starting as well as binding keeps the service alive after onPause unbinds it.
			getActivity().startService(
					new Intent(getActivity(), EditionDownloadManager.class));
			getActivity().bindService(
					new Intent(getActivity(), EditionDownloadManager.class),
					mConnection, Context.BIND_AUTO_CREATE);
			isBound = true;
		}
	}

	@Override
	public void onResume() {
		doBindDownloadManager();

		// The click listener is attached again on each resume.
		if (coverGallery != null) {
			coverGallery.invalidate();
			coverGallery.setOnItemClickListener(galleryClicked);

		}

		Intent intent = getActivity().getIntent();

		if (intent != null) {
			String action = intent.getAction();
			// Position actions reposition the gallery with numberOfCovers - 1 as the limit; a -1
			// result falls back to selecting index numberOfCovers.
			if (action != null
					&& action.startsWith("uk.co.priraro.action.POSITION_")) {
				int position = Library
						.getPosition(intent, (numberOfCovers - 1));
				if (position != INVALID_POSITION) {
					coverGallery.setSelection(position);
				} else {
					coverGallery.setSelection(numberOfCovers);
				}
			}

		}
		// Checks for newly available issues before the receivers and observer are registered
		// below.
		ensureGalleryViewIsUpToDate();

		// Receiver and observer are registered on each resume and removed in onPause, so they are
		// active only while the fragment is resumed.
		getActivity().registerReceiver(downloadUpdatesReceiver,
				EditionDownloadNotifier.getBroadcastFilter());
		getActivity().getApplicationContext().getContentResolver()
				.registerContentObserver(Economist.Issue.URI, true,
						coverObserver);
		super.onResume();
	}

	/**
	 * Reads the selection at call time, so the details pane and progress bar always follow the
	 * cover currently selected.
	 */
	private void ensureProgessandDetailsUpToDate() {
		int position = coverGallery.getSelectedItemPosition();
		showIssueDetailsArea(position);
		updateProgressBarVisibility(position);

	}

	/**
	 * Updates the gallery view so that it's displaying the correct information
	 * about the latest issues available.
	 */
	private void ensureGalleryViewIsUpToDate() {

		if (adapter != null) {

			updateAdapterData();

			// Details and progress are refreshed 750 ms later so they reflect any selection set by
			// updateAdapterData.
			Handler handler = new Handler();
			Runnable r = new Runnable() {

				@Override
				public void run() {
					/**
					 * Checks if the details area is updated to the one
					 * currently selected
					 */
					ensureProgessandDetailsUpToDate();

				}
			};
			handler.postDelayed(r, 750);
			
		}
	}

	/**
	 * Runs a query matching the loader's and swaps it in only when it has more rows than the
	 * adapter's cursor; otherwise the new cursor is closed. Example: 10 rows shown, 11 returned,
	 * so the adapter is reset and the saved issue id is reselected, or the cover at numberOfCovers
	 * - 1 when that id is not found.
	 */
	private void updateAdapterData() {

		Cursor cur = adapter.getCursor();

		if (cur != null) {

			Cursor latestCursor = context.getContentResolver().query(
					Economist.CurrentEditions.URI,
					null,
					"region=? AND cover_status = 1",
					new String[] { Integer.toString(PreferenceUtil
							.getRegion(getActivity()).ordinal()) }, null);

			if (latestCursor.getCount() > cur.getCount()) {

				adapter.swapCursor(latestCursor);

				// The adapter is set again so the gallery rebuilds its child views from the new
				// cursor.
				coverGallery.setAdapter(adapter);

				adapter.notifyDataSetChanged();

				int position = adapter
						.getUpdatedPositionforIssues(lastKnownGalleryIssueId);
				
				if (position != INVALID_POSITION) {
					
					coverGallery.setSelection(position,false);
					lastKnownGalleryPosition = position;
				} else {
					
					coverGallery.setSelection((numberOfCovers-1), false);
					lastKnownGalleryPosition = (numberOfCovers-1);
				}

			} else {
				latestCursor.close();
			}
		}

	}

	/**
	 * The position is recorded first, so the progress methods called afterwards use it even if the
	 * lookup below fails. The issue id is looked up from the adapter's item id passed as a string;
	 * a failure is logged and the details pane is left unchanged.
	 */
	private void showIssueDetailsArea(int position) {
		lastKnownGalleryPosition = position;
		adapter.getItemId(position);
		long issueId;
		try {
			issueId = Query.getIssueId(context.getContentResolver(), ""
					+ adapter.getItemId(position));
		} catch (Exception e) {
			Log.e(IssueCovers.class.getSimpleName(), e);
			return;
		}

		// Check what fragment is currently shown, replace if needed.
		if (dualPane && adapter != null && adapter.getCursor() != null
				&& adapter.getCursor().getCount() > 0) {
			// Make new fragment to show this selection.
			String overview = adapter.getOverview(position);

			String publishDate = adapter.getDateForDisplay(position);
			// commit throws IllegalStateException once the host has saved its state; in that case
			// the previous details stay shown.
			try {
				IssueDetails df = IssueDetails.newInstance(
						getString(R.string.title_economist), overview, publishDate,
						issueId);
				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					// Execute a transaction, replacing any existing
					// fragment with this one inside the frame.
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.issue_details, df);
					ft.commit();
				}
			} catch (IllegalStateException e) {
				// Ignore.
			}
		}
	}

	/**
	 * Updates the progress bar to the correct state depending on whether the
	 * issue is downloading.
	 */
	private void updateProgressBarVisibility(int issuePosition) {
		// The int overload checks by edition date at that position.
		if (isIssueDownloading(issuePosition)) {
			showProgressBar();
		} else {
			hideProgressBar();
		}
	}

	@Override
	public void onPause() {

		// Undoes onResume: unbinds the service, removes the observer and receivers;
		// cleanupReceiver is removed only if flagged, and a failure there is only logged.
		doUnbindDownloadManager();

		getActivity().getApplicationContext().getContentResolver()
				.unregisterContentObserver(coverObserver);
		if (cleanUpRegistered) {
			try {
				getActivity().unregisterReceiver(cleanupReceiver);
			} catch (Exception e) {
				Log.w("Download Service Receiver is not being correctly registered");
			}
			cleanUpRegistered = false;
		}
		getActivity().unregisterReceiver(downloadUpdatesReceiver);
		super.onPause();
	}

	/**
	 * Update the data of the gallery. This should only be called from the
	 * updateGallery runnable, which delays the refreshes.
	 */
	private void updateGallery() {
		// The debounce flag is reset first so changes arriving during this refresh post a new one.
		hasReceivedChanges = true;
		Cursor cursor = adapter.getCursor();
		if (cursor != null) {
			cursor.requery();
			adapter.swapCursor(cursor);
			final int size = adapter.getCount();
			// onLoadFinished clears isOnCreate, so this jump to the last cover happens only when a
			// refresh lands before the first load completes.
			if (size > 0 && isOnCreate) {
				coverGallery.setSelection(size - 1);
				isOnCreate = false;
			}
			// Tells the adapter which position and view are now selected.
			adapter.updateSelected(coverGallery.getSelectedItemPosition(),
					coverGallery.getSelectedView());
		}
	}

	private void doUnbindDownloadManager() {
		if (isBound) {
			getActivity().unbindService(mConnection);
			isBound = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After onPause this unbind does nothing, because isBound is already false.
		doUnbindDownloadManager();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The id rather than the position is saved, so the same issue can be found after the list
		// changes.
		lastKnownGalleryIssueId = adapter.getItemId(coverGallery
				.getSelectedItemPosition());
		outState.putLong(BUNDLE_CURR_ISSUE_INDEX, lastKnownGalleryIssueId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle inState) {
		final View view = inflater.inflate(R.layout.fragment_issue_covers,
				container);

		coverGallery = (IssueGallery) view
				.findViewById(R.id.library_gallery_covers);
		// The adapter starts with no cursor; onLoadFinished supplies one.
		adapter = new IssueAdapter(getActivity(), null, isSubscriber);
		coverGallery.setAdapter(adapter);
		coverGallery.setCallbackDuringFling(false);
		coverGallery.setOnItemClickListener(galleryClicked);
		coverGallery.setOnItemSelectedListener(gallerySelected);
		coverGallery.setOnItemLongClickListener(issueDeleter);
		coverGallery.setOnTouchListener(touchListener);
		// If the arrow views are missing from the layout the failure is only logged and the
		// gallery still works.
		try {
			arrows = view.findViewById(R.id.library_arrows);
			rightArrow = view.findViewById(R.id.library_arrow_right);
			leftArrow = view.findViewById(R.id.library_arrow_left);
			rightArrow.setOnClickListener(arrowClickListener);
			leftArrow.setOnClickListener(arrowClickListener);
		}

		catch (Exception err) {
			MMLogger.logError("TheEconomist", "Error occurred", err);
		}

		return view;
	}

	private final AdapterView.OnItemSelectedListener gallerySelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view,
				int position, long id) {

			try {

				// Example with numberOfCovers 5: position 0 hides the left arrow, 4 hides the
				// right, and 1 to 3 show both.
				showIssueDetailsArea(position);
				if (position == 0)

					leftArrow.setVisibility(View.INVISIBLE);

				else if (position == (numberOfCovers - 1))
					rightArrow.setVisibility(View.INVISIBLE);

				else {
					leftArrow.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
				}
				updateProgressBarVisibility(position);
			}

			catch (Exception err) {
				MMLogger.logError("TheEconomist", "Error occurred", err);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//not required

		}

	};

	/**
	 * Delete a selected issue on a long press event.
	 */
	private final AdapterView.OnItemLongClickListener issueDeleter = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(
				AdapterView<?> adapter,
				View view, int position, long id) {

			// While any issue is downloading the delete is refused with a toast naming that
			// issue's date; otherwise the confirmation dialog opens. Returning false leaves the
			// long press unconsumed.
			final long _id = id;

			final ImageView coverImage = (ImageView) view
					.findViewById(R.id.issue_cover_image);
			coverImage.setAlpha(1f);

			if (editionDownloadManager != null) {
				String date = editionDownloadManager
						.getCurrentDownloadingIssueDate();
				if (date != null) {
					String message = getString(
							R.string.toast_issue_currently_downloading_other,
							IssueUtils.formatToEconomistDateFormat(date));
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
					return false;
				}
			}

			AlertDialog d = createDeleteDialog(getActivity(), _id);
			d.show();

			return false;
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, final MotionEvent event) {

			// Each touch event posts a runnable 750 ms later that fades the arrows out for a down
			// event and in for an up event; other actions change nothing.
			Handler handle = new Handler();
			Runnable changeArrowVisibility = new Runnable() {

				@Override
				public void run() {
					try {
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							arrows.setVisibility(View.INVISIBLE);

							arrows.startAnimation(AnimationUtils
									.loadAnimation(context, R.anim.fade_out));
						} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							arrows.setVisibility(View.VISIBLE);

							arrows.startAnimation(AnimationUtils
									.loadAnimation(context, R.anim.fade_in));
						}

					}

					catch (Exception err) {
						MMLogger.logError("TheEconomist", "Error occurred", err);
					}

				}
			};

			handle.postDelayed(changeArrowVisibility, DELAY_REFRESH);

			// On up or cancel the adapter restores the opacity of any dimmed cover; returning
			// false lets the gallery handle the touch.
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				adapter.resetAlphaedView();

			}
			return false;
		}
	};



	private View.OnClickListener arrowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.library_arrow_left:
				moveLeftTo();
				break;
			case R.id.library_arrow_right:
				moveRightTo();
				break;
			}

		}

	};

	/**
	 * Reselects lastKnownGalleryPosition, then simulates a D-pad right key so the gallery steps
	 * one cover with its own animation; moveLeftTo does the same leftwards.
	 */
	private void moveRightTo() {
		coverGallery.setSelection(lastKnownGalleryPosition, true);
		coverGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
	}

	private void moveLeftTo() {
		coverGallery.setSelection(lastKnownGalleryPosition, true);
		coverGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Current editions in the user's region, passed as the region enum's ordinal, with
		// cover_status 1; updateAdapterData uses the same filter.
		return new CursorLoader(getActivity(), Economist.CurrentEditions.URI, null,
				"region=? AND cover_status = 1",
				new String[] { Integer.toString(PreferenceUtil.getRegion(
						getActivity()).ordinal()) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Clearing isOnCreate stops updateGallery from later jumping to the last cover once loader
		// data has arrived.
		isOnCreate = false;
		adapter.swapCursor(data);
		adapter.notifyDataSetChanged();
		int position = getIssuePosition();
		if (position != INVALID_POSITION) {
			coverGallery.setSelection(position, false);
			coverGallery.invalidate();
		}
	}

	/**
	 * Preference order: the known position, resolving the saved issue id when no position is
	 * known; then the gallery's selection; then the last item. Example: no position, saved id at
	 * index 3 gives 3; an empty adapter with no selection gives -1.
	 */
	private int getIssuePosition() {
		int issuePosition = INVALID_POSITION;
		if (lastKnownGalleryPosition == INVALID_POSITION
				&& lastKnownGalleryIssueId > -1L) {

			lastKnownGalleryPosition = adapter
					.getUpdatedPositionforIssues(lastKnownGalleryIssueId);

		}
		if (lastKnownGalleryPosition > -1) {
			issuePosition = lastKnownGalleryPosition;
		} else if (coverGallery.getSelectedItemPosition() >= 0) {
			issuePosition = coverGallery.getSelectedItemPosition();
		}

		else if (coverGallery.getSelectedItemPosition() < 0
				&& adapter.getCount() > 0) {
			issuePosition = adapter.getCount() - 1;
		}

		return issuePosition;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the loader's cursor when the loader is reset.
		adapter.swapCursor(null);
	}

	/**
	 * Moves to a position without animation and records it so the progress methods and arrow moves
	 * start from there.
	 */
	public void refreshCoversToUpdatedPosotion(int position) {
		coverGallery.setSelection(position,false);
		lastKnownGalleryPosition = position;
		adapter.notifyDataSetChanged();
	}

}
