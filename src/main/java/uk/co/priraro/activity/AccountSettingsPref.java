/*
 * Shows the account settings screen, picking one of three preference layouts by subscriber and
 * login state and sending every preference click through onPreferenceClick to login, signup,
 * restore, activation, legal pages, push toggling or the region flow. A region change runs as a
 * chain: a confirmation dialog, then the region list, then newRegionSelected stores the region,
 * restarts auto download and broadcasts a region change while regionReceiver tracks covers being
 * fetched. The flow ends when every announced cover has completed or failed, or after a 20 second
 * timeout, and then opens the library. The edition and audio download services are bound in
 * onResume and unbound in onPause, so a region change can be refused while a download runs.
 */
package uk.co.priraro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import com.priraro.asynctask.AsyncTaskRestorePurchases;
import com.urbanairship.push.PushManager;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.EconomistPrefActivity;
import uk.co.priraro.activity.dialog.DialogFactory;
import uk.co.priraro.activity.dialog.LogoutDialog;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.service.AudioDownloadManager;
import uk.co.priraro.service.AutoDownloadService;
import uk.co.priraro.service.EditionDownloadManagerBinder;
import uk.co.priraro.util.IntentFactory;
import uk.co.priraro.util.NotificationUtils;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;
import uk.co.priraro.xml.model.Region;

public class AccountSettingsPref extends EconomistPrefActivity implements Preference.OnPreferenceClickListener {

    private static final String LOG_IN_OUT = "log",
            SIGNUP = "signup",
            RESTORE = "restore",
            REGION = "region",
            TERMS = "tandc",
            PRIVACY = "privacy",
            ACTIVATE = "activate",
            COPYRIGHT = "copyright",
            NOTIFY_NEW_ISSUE = "notification_new_issue";

    /**
     * Fragment tags; both are removed when a region change finishes, and DIALOG tags every dialog
     * added by showDialog.
     */
    public static final String REGION_CHANGE_CONTROLLER = "region change controller";
    public static final String DIALOG = "dialog";
    /**
     * Stored region value meaning none chosen; setupRegionPref then leaves the summary unchanged.
     */
    public static final int REGION_NOT_SELECTED = -1;

    /**
     * Display names from R.array.regions_entries, indexed by Region ordinal in
     * updateRegionPreferenceSummary.
     */
    private String[] regions;
    private Preference regionPref;

    private EditionDownloadManagerBinder editionServiceBinder = new EditionDownloadManagerBinder();

    /**
     * Cover dates announced as downloading and not yet reported complete or failed; a duplicate
     * date is held once.
     */
    private final Set<String> coversToDownload = new HashSet<String>();
    /**
     * Becomes true at the first DOWNLOADING_COVER event after changeRegion resets it, so an empty
     * set before any announcement does not end the flow.
     */
    private boolean coverAnnounced;
    private final Handler handler = new Handler();
    /**
     * 20000 ms after the REGION_CHANGED broadcast the flow finishes even if covers are still
     * pending.
     */
    private static final long REGION_CHANGE_TIMEOUT_DELAY = 20 * 1000;

    private final BroadcastReceiver regionReceiver = new BroadcastReceiver() {
        // Finds the first run of eight digits in the intent data URI, used as the cover key.
        private final Pattern datePattern = Pattern.compile("\\d{8}");

        @Override
        public void onReceive(Context context, Intent intent) {
            handleCoverChange(intent);

            // This runs after every event, including ones with no date. The region change ends
            // only once a DOWNLOADING_COVER has been seen and the set is empty again.
            if (coverAnnounced && coversToDownload.isEmpty()) {
                tryToFinishAndCleanUp();
            }
        }

        // Events whose URI holds no eight-digit run are ignored; a complete or failed event for a
        // date not in the set removes nothing.
        private void handleCoverChange(Intent intent) {
            String action = intent.getAction();
            String coverDate = getCoverDate(intent);

            if (!TextUtils.isEmpty(coverDate)) {
                if (action.equals("uk.co.priraro.actions.DOWNLOADING_COVER")) {
                    coversToDownload.add(coverDate);
                    coverAnnounced = true;
                } else if (action.equals("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE") || action.equals("com.novoda.lib.httpservice.action.DOWNLOAD_FAILED")) {
                    coversToDownload.remove(coverDate);
                }
            }
        }

        // Example: data text ending in "cover_123456789.jpg" gives "12345678", the first eight
        // digits; text with no run of eight digits gives null.
        private String getCoverDate(Intent intent) {
            Uri uri = intent.getData();
            Matcher matcher = datePattern.matcher(uri.toString());
            String date = null;
            if (matcher.find()) {
                date = matcher.group();
            }
            return date;
        }
    };

    /**
     * Timeout path: finishes the region change after REGION_CHANGE_TIMEOUT_DELAY if the receiver
     * has not already done so.
     */
    private final Runnable regionChangeTimeoutAction = new Runnable() {
        @Override
        public void run() {

            tryToFinishAndCleanUp();

        }

    };

    /**
     * Subscriber status is checked first, so a logged-in subscriber gets the subscribed layout; a
     * logged-in non-subscriber gets the logged-in layout, anyone else the base layout.
     */
    protected int getPreferencesResource() {
        return ((SubscriberManager) getApplication()).isSubscriber() ? R.xml.account_pref_subscribed : (PreferenceUtil.isLoggedIn(this)) ? R.xml.account_pref_loggedin : R.xml.account_pref;
    }

    protected int getHeaderStringId() {
        return R.string.account_pref_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // preferences
        setupLogPref();
        setupSignupPref();
        setupRestorePref();
        setupRegionPref();
        setupCopyrightPref();

        // The activate entry gets a click listener only for non-subscribers.
        if (!((SubscriberManager) getApplication()).isSubscriber()) {
            findPreference(ACTIVATE).setOnPreferenceClickListener(this);
        }

        findPreference(TERMS).setOnPreferenceClickListener(this);
        findPreference(PRIVACY).setOnPreferenceClickListener(this);
        findPreference(NOTIFY_NEW_ISSUE).setOnPreferenceClickListener(this);
    }

    @Override
    protected void onResume() {
        // Binding on every resume and undoing it in onPause means the download state used by the
        // region flow is only read while the screen is in front.
        setupDownloadManager();
        super.onResume();
        Analytics.track().eventSettingsLoaded(this);
    }

    @Override
    protected void onPause() {
        // The edition binder is unbound only if it reports being bound, so no unbind is attempted
        // for a connection that was never made.
        if (editionServiceBinder != null && editionServiceBinder.isBinded()) {
            editionServiceBinder.unbind(this);
        }
        doUnbindAudioDownloadManager();
        super.onPause();
    }

    private void setupDownloadManager() {
        editionServiceBinder.initAndBind(this);
        doBindAudioDownloadManager();
    }

    private void setupLogPref() {
        Preference log = findPreference(LOG_IN_OUT);
        if (PreferenceUtil.isLoggedIn(this)) {
            log.setTitle(R.string.account_pref_logout);
            log.setSummary(getString(R.string.logged_in_as, PreferenceUtil.getEmail(this)));
        } else {
            log.setTitle(R.string.account_pref_login);
            log.setSummary("");
        }
        log.setOnPreferenceClickListener(this);
    }

    private void setupSignupPref() {
        Preference signup = findPreference(SIGNUP);
        // Signup and restore are not looked up as required, so their listeners are attached only
        // when the entry is found.
        if (signup != null) {
            findPreference(SIGNUP).setOnPreferenceClickListener(this);
        }
    }

    private void setupRestorePref() {
        Preference signup = findPreference(RESTORE);
        if (signup != null) {
            findPreference(RESTORE).setOnPreferenceClickListener(this);
        }
    }

    private void setupRegionPref() {
        regionPref = findPreference(REGION);

        regions = getResources().getStringArray(R.array.regions_entries);

        int selectedRegion = PreferenceUtil.getRegionValue(this);
        // A stored value of -1, or one at or past the array length, leaves the summary unchanged;
        // for example, with four entries a value of 4 is skipped.
        if (selectedRegion != REGION_NOT_SELECTED && selectedRegion < regions.length) {
            regionPref.setSummary(regions[selectedRegion]);
        }

        regionPref.setOnPreferenceClickListener(this);
    }

    private void setupCopyrightPref() {
        String copyrightText = PreferenceUtil.getCopyrightText(this);
        Preference copyright = findPreference(COPYRIGHT);

        if (!TextUtils.isEmpty(copyrightText)) {
            copyright.setTitle(copyrightText);
        }
        copyright.setSummary("Version: " + PreferenceUtil.getVersion(this));
        copyright.setEnabled(false);
        copyright.setSelectable(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_master, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the account settings, login/logout and digital account items of the shared menu on
        // this screen.
        menu.findItem(R.id.menu_action_account_settings).setVisible(false);
        menu.findItem(R.id.menu_action_login_logout).setVisible(false);
        menu.findItem(R.id.menu_action_activity_digital_account).setVisible(false);

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Branches are tested in order and the first match wins. isOnline shows an offline dialog
        // as a side effect and returns false. Example: a signup click while offline shows the
        // dialog, matches no later branch and returns false.
        String key = preference.getKey();
        boolean handled = true;

        if (key.equals(SIGNUP) && isOnline()) {
            // signup
            startActivity(IntentFactory.getSignUp(getApplicationContext()));
            finish();
        } else if (key.equals(REGION)) {
            // region
            showRegionChangeWarningIfOnline();
        } else if (key.equals(LOG_IN_OUT) && PreferenceUtil.isLoggedIn(this)) {
            // logout
            showDialog(new LogoutDialog(NetUtils.isNetworkConnected(this)));
        } else if (key.equals(LOG_IN_OUT) && isOnline()) {
            // login
            startActivity(IntentFactory.getLogIn(getApplicationContext()));
            finish();
        } else if (key.equals(RESTORE)) {
			// restore purchases
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.restoring_purchases));
			progress.setCancelable(false);
			SubscriberManager application = (SubscriberManager) getApplication();
			if (application.isBillingSupported()) {
				new AsyncTaskRestorePurchases(this, progress).execute();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.billing_not_supported_message), Toast.LENGTH_LONG).show();
			}
		} else if (key.equals(ACTIVATE) && PreferenceUtil.isLoggedIn(this) && isOnline()) {
            // activate
            showActivateScreen();
        } else if (key.equals(ACTIVATE) && !PreferenceUtil.isLoggedIn(this) && isOnline()) {
            // activate
            showActivateScreen();
        } else if (key.equals(TERMS)) {
            startActivity(new Intent("uk.co.priraro.actions.TERMS_CONDITIONS"));
        } else if (key.equals(PRIVACY)) {
            startActivity(new Intent("uk.co.priraro.actions.PRIVACY_POLICY"));
        } else if (key.equals(NOTIFY_NEW_ISSUE)) {
            updatePushSettings();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Enables push when the new-issue preference is set; otherwise it disables push only when the
     * push manager already holds an APID.
     */
    private void updatePushSettings() {
        if (PreferenceUtil.shouldNotifyNewIssueAvailable(getApplicationContext())) {
            PushManager.enablePush();
        } else if (PushManager.shared().getAPID() != null) {
            PushManager.disablePush();
        }
    }

    private void showActivateScreen() {
        startActivity(IntentFactory.getActivateScreen(this));
    }

    /**
     * Returns the connectivity state and, when offline, also shows OfflineDialog, so callers need
     * not report the failure themselves.
     */
    private boolean isOnline() {
        boolean online = NetUtils.isNetworkConnected(this);
        if (!online) {
            showDialog(new OfflineDialog());
        }
        return online;
    }

    /**
     * Every dialog is added under the DIALOG tag with a plain commit, so this must run before the
     * activity's state is saved, or the commit throws.
     */
    private void showDialog(DialogFragment dialog) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(dialog, DIALOG);
        transaction.commit();
    }

    /**
     * Id-based dialogs: only NO_INTERNET is built here; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogFactory.DialogCodes.NO_INTERNET:
                dialog = DialogFactory.noInternet(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void showRegionChangeWarningIfOnline() {
        // A region change is refused while the edition binder or the bound audio manager reports a
        // download; the audio check is skipped until that service has connected. Otherwise a ping
        // runs, and the confirmation dialog appears only on success.
        if ((editionServiceBinder != null && editionServiceBinder.isDownloading()) || (audioDownloadManager != null && audioDownloadManager.isDownloading())) {
            Toast.makeText(this, "Currently downloading, please cancel the download first", Toast.LENGTH_LONG).show();
        } else {
            NetUtils.isOnline(this, true, new PingUtil.DefaultPingResultListener(this) {

                @Override
                public void onPingSuccess() {
                    showDialog(new ChangeRegionDialog());
                }
            });
        }
    }

    private void newRegionSelected(Region selectedRegion) {
        Region oldRegion = PreferenceUtil.getRegion(this);

        // Choosing the current region does nothing; enum constants are compared by identity.
        if (oldRegion != selectedRegion) {
            // show progress dialog
            showDialog(new RegionChangeLoadingDialog());

            // change the region
            startRegionChangingProcessFor(selectedRegion);
        }
    }

    /**
     * Order matters: the region and the reset last auto-download value of -1 are stored before
     * AutoDownloadService is started, and the summary is updated before the receiver and timeout
     * are set up.
     */
    private void startRegionChangingProcessFor(final Region newRegion) {
        // store the region preference (will always override the old one)
        PreferenceUtil.setRegion(this, newRegion);

        // reset last auto download date
        PreferenceUtil.setAutoDownloadLastIssue(this, -1);
        startService(new Intent(this, AutoDownloadService.class));
        updateRegionPreferenceSummary(newRegion);

        // analytics
        Analytics.track().eventSetRegion(this);
        startRegionChangeController();
    }

    private void updateRegionPreferenceSummary(Region newRegion) {
        // Indexes by ordinal; for example, the third Region constant shows regions[2]. This needs
        // regions_entries in enum order.
        String region = regions[newRegion.ordinal()];
        regionPref.setSummary(region);
    }

    private void startRegionChangeController() {
        changeRegion();
    }

    /**
     * Removes the controller fragment and the fragment tagged DIALOG, then opens the library.
     */
    private void onRegionChangeFinished() {
        removeFragmentWithTag(REGION_CHANGE_CONTROLLER);
        removeFragmentWithTag(DIALOG);

        Intent library = Library.createIntent();
        startActivity(library);
    }

    private void removeFragmentWithTag(String tag) {
        FragmentManager manager = getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            // commitAllowingStateLoss lets the removal run from the receiver or the timeout even
            // after the activity's state has been saved.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Both finishing paths run on the main thread. Removing the pending timeout and unregistering
     * the receiver, which drops all three filters, stops the other path from also firing.
     */
    private void tryToFinishAndCleanUp() {
        // stop receiving events
        handler.removeCallbacks(regionChangeTimeoutAction);
        getApplicationContext().unregisterReceiver(regionReceiver);

        // cleanup
        finishUp();
    }

    private void finishUp() {
        // notify finished
        onRegionChangeFinished();
    }

    /**
     * The receiver is registered before REGION_CHANGED is broadcast so the first cover events are
     * not missed; the timeout is posted last.
     */
    private void changeRegion() {
        NotificationUtils.removeAllnotifications(this);
        coverAnnounced = false;

        // register the region receiver
        registerRegionReceiverFor("uk.co.priraro.actions.DOWNLOADING_COVER", "vnd.android.cursor.item/vnd.economist.image");
        registerRegionReceiverFor("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE", "vnd.android.cursor.item/vnd.economist.image");
        // Failure events are matched by the http scheme rather than by the image type.
        registerRegionReceiverFor("com.novoda.lib.httpservice.action.DOWNLOAD_FAILED", "", "http");

        // notify the background download service that it needs to re-download the covers
        getApplicationContext().sendBroadcast(new Intent("uk.co.priraro.REGION_CHANGED"));

        handler.postDelayed(regionChangeTimeoutAction, REGION_CHANGE_TIMEOUT_DELAY);

    }

    public void registerRegionReceiverFor(String intent, String type) {
        registerRegionReceiverFor(intent, type, "");
    }

    /**
     * Each call registers the same receiver with a new filter; a single unregisterReceiver later
     * removes them all. An empty type or scheme is left out of the filter.
     */
    public void registerRegionReceiverFor(String intent, String type, String scheme) {
        IntentFilter intentFilter = new IntentFilter(intent);
        addDataType(type, intentFilter);
        addDataScheme(scheme, intentFilter);

        getApplicationContext().registerReceiver(regionReceiver, intentFilter);
    }

    private void addDataType(String type, IntentFilter intentFilter) {
        if (!TextUtils.isEmpty(type)) {
            try {
                intentFilter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // A malformed type is rethrown unchecked, so registration stops instead of adding
                // a filter without that type.
                throw new RuntimeException(e);
            }
        }
    }

    private void addDataScheme(String scheme, IntentFilter intentFilter) {
        if (!TextUtils.isEmpty(scheme)) {
            intentFilter.addDataScheme(scheme);
        }
    }

    /**
     * Set by mAudioConnection once the service connects; null until then.
     */
    private AudioDownloadManager audioDownloadManager;
    /**
     * Set when the bind is requested. Binding is asynchronous, so an unbind before the connection
     * still calls unbindService.
     */
    private boolean isAudioBounded;

    private void doBindAudioDownloadManager() {
        // bindService returns whether the bind was requested, and that result decides whether
        // onPause unbinds.
        isAudioBounded = getApplicationContext().bindService(new Intent(getApplicationContext(), AudioDownloadManager.class), mAudioConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindAudioDownloadManager() {
        if (isAudioBounded) {
            getApplicationContext().unbindService(mAudioConnection);
            isAudioBounded = false;
        }
    }

    private ServiceConnection mAudioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the service as bound again and keeps its instance for the download check in
            // showRegionChangeWarningIfOnline.
            AccountSettingsPref.this.isAudioBounded = true;
            AudioDownloadManager.LocalBinder mLocalBinder = (AudioDownloadManager.LocalBinder) service;
            AccountSettingsPref.this.audioDownloadManager = mLocalBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // nothing to do here at the moment
        }

    };

    /**
     * Offline alert shown by isOnline; its OK button only dismisses it.
     */
    public static class OfflineDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(android.R.string.dialog_alert_title);
            builder.setMessage(R.string.dialog_no_internet);
            builder.setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }

    }

    public static class ChangeRegionDialog extends DialogFragment {
        /**
         * Yes opens the region list through the host's showDialog, so the host activity must be
         * AccountSettingsPref.
         */
        private final DialogInterface.OnClickListener showRegionList = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                AccountSettingsPref activity = (AccountSettingsPref) getActivity();
                activity.showDialog(new RegionListDialog());
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.region_change_dialog_title);
            builder.setMessage(R.string.region_change_dialog_message);
            builder.setPositiveButton(R.string.region_change_dialog_yes, showRegionList);
            builder.setNegativeButton(R.string.region_change_dialog_no, null);
            return builder.create();
        }
    }

    public static class RegionListDialog extends DialogFragment {
        private DialogInterface.OnClickListener regionSelected = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int selectedItem) {

                // The clicked index picks the Region constant with that ordinal; for example, item
                // 1 gives Region.values()[1]. The list opens with the stored region value
                // preselected.
                Region selectedRegion = Region.values()[selectedItem];
                AccountSettingsPref account = (AccountSettingsPref) getActivity();

                account.newRegionSelected(selectedRegion);

                dialog.dismiss();

            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.account_pref_select_region);
            int currentRegionId = PreferenceUtil.getRegionValue(context);
            builder.setSingleChoiceItems(R.array.regions_entries, currentRegionId, regionSelected);
            builder.setNegativeButton(getString(R.string.region_change_dialog_no), null);
            return builder.create();
        }
    }

    public static class RegionChangeLoadingDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.region_change_loading_message));
            // setCancelable on the fragment keeps the dialog open on back or outside touch until
            // onRegionChangeFinished removes it.
            setCancelable(false);
            return dialog;
        }
    }

}
