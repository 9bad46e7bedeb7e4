/*
 * Shows the back issues of one year, grouped by month, for the user's region, and handles the
 * actions a user can take on each issue. The year comes from the fragment arguments, and
 * onCreateLoader uses it to query the monthly URI. Each loaded cursor gets a new adapter, and its
 * handler routes purchase, open, download and save requests. The download service is bound in
 * onResume and unbound in onPause. An autosave-finished broadcast, also registered only while
 * resumed, refreshes the list.
 */
package uk.co.priraro.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import androidx.loader.content.Loader;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.activity.adapter.BackIssueMonthAdapter;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;

public class BackIssuesMonthFragment extends AbstractIssuesFragment {

    /**
     * Argument key that newInstance writes and onCreateLoader reads back as an int.
     */
    private static final String ARGUMENT_KEY_YEAR = "year";
    /**
     * Set when the service connection reports connected and cleared on disconnect; while it is
     * null the download handler does nothing.
     */
    private EditionDownloadManager editionDownloadManager;
    /**
     * Set true after each bind attempt and read by doUnbindDownloadManager, so unbindService is
     * called only once per bind attempt.
     */
    private boolean isBounded = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            editionDownloadManager = ((EditionDownloadManager.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            editionDownloadManager = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Binding and receiver registration here are paired with their removal in onPause, so
        // neither outlives the resumed state.
        doBindDownloadManager();
        getActivity().registerReceiver(autosaveFinishReceiver, new IntentFilter("uk.co.priraro.actions.AUTOSAVE_FINISH"));
    }

    @Override
    public void onPause() {
        doUnbindDownloadManager();
        getActivity().unregisterReceiver(autosaveFinishReceiver);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An adapter with a null cursor gives the list an adapter before the loader delivers data;
        // initLoader then triggers onCreateLoader.
        adapter = new BackIssueMonthAdapter(getActivity(), null);
        ((BackIssueMonthAdapter) adapter).setIssueHandler(getActionOnIssueHandler());
        setListAdapter(adapter);
        getListView().setDividerHeight(0);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor with zero rows only sets the empty message and keeps the current adapter; a
        // null cursor falls through to the else branch.
        if (cursor != null && cursor.getCount() < 1) {
            TextView emptyText = (TextView) getActivity().findViewById(R.id.empty_txt);
            emptyText.setText(R.string.archive_back_issues_month_no_data);
        } else {
            // A fresh adapter is built for every non-empty load, so the issue handler has to be
            // attached again each time.
            adapter = new BackIssueMonthAdapter(getActivity(), cursor);
            ((BackIssueMonthAdapter) adapter).setIssueHandler(getActionOnIssueHandler());
            setListAdapter(adapter);
            getListView().setDividerHeight(0);
            super.onLoadFinished(loader, cursor);
        }
    }

    private BackIssueMonthAdapter.IssueHandler getActionOnIssueHandler() {
        // Assumes the application object implements SubscriberManager; purchase and download both
        // read billing and access state from it.
        final SubscriberManager sb = (SubscriberManager) getActivity().getApplicationContext();
        return new BackIssueMonthAdapter.IssueHandler() {
            @Override
            public void purchase(final Long issueId) {
                // as the Library and Content screens buy a single issue
                if (sb.isBillingSupported()) {
                    // The analytics event is sent before the purchase flow starts, using the issue
                    // date looked up from the issue id.
                    Analytics.track().eventSingleIssueStart(getActivity().getApplicationContext(), Query.getIssueDateFromIssueId(getActivity().getContentResolver(), issueId));
                    // The product id is looked up from the issue id; 1001 is the request code
                    // passed to the purchase flow, and the purchase result goes to the manager's
                    // shared listener.
                    sb.getIabHelper().launchPurchaseFlow(getActivity(), Query.getProductId(getActivity().getContentResolver(), issueId), 1001,
                            sb.mPurchaseFinishedListener, "uk.co.priraro.editionpurchased");
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.billing_not_supported_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void loadEdition(final Long editionId) {
                getActivity().startActivity(Content.getIntent(editionId));
            }

            @Override
            public void download(final Long editionId, final String date, final boolean isRecommended, final View clickedView) {
                // Nothing happens if the service is not yet connected or if this edition is
                // already downloading (that call may show its own toast).
                if (editionDownloadManager != null) {
                    if (!editionDownloadManager.isDownloadingAndShowToastAlterIfNecessary(editionId)) {
                        // The download steps run only after the connectivity ping succeeds.
                        NetUtils.isOnline(getActivity(), true, new PingUtil.DefaultPingResultListener(getActivity()) {
                            @Override
                            public void onPingSuccess() {
                                final String region = PreferenceUtil.getRegion(getActivity()).name();
                                // The download URI is the issue URI plus "/date/region"; for
                                // example, date D and region name R give Issue.URI/D/R.
                                final Uri uri = Uri.withAppendedPath(Economist.Issue.URI, "/" + date + "/" + region);
                                ContentValues cv = new ContentValues();
                                // The row is marked with saved value 2 before the download starts;
                                // save() below writes 1.
                                cv.put("saved", Integer.valueOf(2));
                                long issueId = Query.getIssueIdByDate(getActivity(), date);
                                // The update targets the issue row found by date, while the
                                // download itself is addressed by date and region.
                                getActivity().getContentResolver().update(Uri.withAppendedPath(Economist.Issue.URI, issueId + ""), cv, null, null);
                                // Access is passed as true when the issue is recommended or when
                                // the subscriber has access to this edition.
                                editionDownloadManager.startDownload(uri, isRecommended || sb.hasAccessToEditionId(editionId), false, false);
                            }
                        });
                    }
                }
            }

            @Override
            public void save(final Long editionId) {
                ContentValues cv = new ContentValues();
                cv.put("saved", Integer.valueOf(1));
                // The edition id is appended to the Issue URI as the row to mark; update() then
                // refreshes the list.
                getActivity().getContentResolver().update(Uri.withAppendedPath(Economist.Issue.URI, editionId + ""), cv, null, null);
                update();
            }
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
        switchFragment();
        int year = getArguments().getInt(ARGUMENT_KEY_YEAR);
        Uri baseUri = Economist.BackIssueEditions.createBackIssueMonthlyUri(year);
        String where = "region=?";
        // The region value is bound as a string selection argument for "region=?".
        String[] whereArgs = new String[] {PreferenceUtil.getRegionValue(getActivity()) + ""};
        return createCursorLoader(baseUri, null, where, whereArgs);
    }

    public static BackIssuesMonthFragment newInstance(int year) {
        BackIssuesMonthFragment fragment = new BackIssuesMonthFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_KEY_YEAR, year);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the purchase broadcast intent; the issue id is resolved first because the edition
     * lookup needs it.
     */
    public static Intent createPurchaseIntent(Context context, String productId) {
        Intent intentForBackIssue = new Intent("uk.co.priraro.PURCHASE_RECEIVER_ACTION");
        Long issueId = Query.getIssueIdByProductId(context, productId);
        Long editionId = Query.getEditionId(context, issueId);
        intentForBackIssue.putExtra("uk.co.priraro.PRODUCT_ID_EXTRA", productId);
        intentForBackIssue.putExtra("uk.co.priraro.ISSUE_ID_EXTRA", issueId);
        intentForBackIssue.putExtra("uk.co.priraro.EDITION_ID_EXTRA", editionId);
        return intentForBackIssue;
    }

    @Override
    protected int getMainViewId() {
        return R.layout.fragment_back_issues_month;
    }

    /**
     * Registered only between onResume and onPause; every autosave-finished broadcast refreshes
     * the list.
     */
    private BroadcastReceiver autosaveFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    /**
     * Binds through the application context with BIND_AUTO_CREATE, which starts the service if
     * needed; unbinding uses the same context.
     */
    private void doBindDownloadManager() {
        Context ap = getActivity().getApplicationContext();
        Intent i = new Intent(ap, EditionDownloadManager.class);
        boolean ret = ap.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        if (!ret) {
            Log.e("Binding downloader service failed!");
        }
        isBounded = true;
    }

    private void doUnbindDownloadManager() {
        // Any exception from unbinding is logged and swallowed, so onPause always continues.
        try {
            if (isBounded) {
                getActivity().getApplicationContext().unbindService(mConnection);
                isBounded = false;
            }
        } catch (Exception e) {
            Log.e("Problem unbinding from download manager");
        }
    }
}
