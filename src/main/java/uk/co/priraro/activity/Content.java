package uk.co.priraro.activity;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseSubscriptionActivity;
import uk.co.priraro.activity.fragment.content.ContentArticles;
import uk.co.priraro.activity.fragment.content.ContentSections;
import uk.co.priraro.activity.fragment.content.ContentSectionsListFragment;
import uk.co.priraro.activity.fragment.content.ContentSubscribedDetails;
import uk.co.priraro.activity.fragment.content.ContentUnsubscribedDetails;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.EditionDownloadManager;

/**
 * Table of contents of one edition: its articles, the sections beside them in dual pane (over
 * them, on request, in single pane), and the details panel. Without access to the edition the
 * details offer buying the issue or subscribing.
 */
public class Content extends BaseSubscriptionActivity {

    private long editionId;
    private boolean initializedIAB;
    private EditionDownloadManager editionDownloadManager;

    /**
     * The download manager closes this screen when a download of the edition fails and nothing
     * is left to list.
     */
    private final ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            editionDownloadManager = ((EditionDownloadManager.LocalBinder) service).getService();
            editionDownloadManager.setTableOfContentsCallback(Content.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            editionDownloadManager = null;
        }
    };

    /**
     * The edition URI has no MIME type, so the intent names this class.
     */
    public static Intent getIntent(long editionId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Economist.Edition.URI, editionId));
        intent.setClassName("uk.co.priraro", Content.class.getName());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        editionId = ContentUris.parseId(getIntent().getData());
        initializedIAB = ((SubscriberManager) getApplicationContext()).initializeIABHelper();
        if (isDualPane()) {
            findViewById(R.id.content_sections).setVisibility(View.VISIBLE);
        }
        // On recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            addFragments();
        }
    }

    private void addFragments() {
        Uri edition = getIntent().getData();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The sections go first: in dual pane the articles look them up when they are created.
        if (isDualPane()) {
            ft.add(R.id.content_sections, ContentSections.newInstance(Uri.withAppendedPath(edition, Economist.Section.NAME)));
        }
        ft.add(R.id.content_articles, ContentArticles.newInstance(Uri.withAppendedPath(edition, Economist.Article.NAME)));
        SubscriberManager manager = (SubscriberManager) getApplicationContext();
        if (!manager.isSubscriber() && !manager.hasAccessToEditionId(editionId)) {
            ft.add(R.id.content_view, ContentUnsubscribedDetails.newInstance(getIssueDate()));
        } else if (isDualPane()) {
            ft.add(R.id.content_view, ContentSubscribedDetails.newInstance(getIssueDate()));
        }
        ft.commit();
    }

    public boolean isDualPane() {
        return getResources().getBoolean(R.bool.tablet_ui);
    }

    /**
     * Query.ID_NOT_FOUND when the edition is not in the database.
     */
    public long getIssueId() {
        Long issueId = Query.getIssueId(getContentResolver(), Long.toString(editionId));
        return issueId == null ? Query.ID_NOT_FOUND : issueId;
    }

    public String getIssueDate() {
        return Query.getIssueDateFromEditionId(getContentResolver(), editionId);
    }

    /**
     * Starts the Google purchase of a single issue, as the library does.
     */
    public void buySingleIssue(long issueId) {
        SubscriberManager application = (SubscriberManager) getApplication();
        if (application.isBillingSupported()) {
            Analytics.track().eventSingleIssueStart(getApplicationContext(), Query.getIssueDateFromIssueId(getContentResolver(), issueId));
            String productId = Query.getProductId(getContentResolver(), issueId);
            application.getIabHelper().launchPurchaseFlow(this, productId, 1001, application.mPurchaseFinishedListener,
                    "uk.co.priraro.editionpurchased");
        } else {
            Toast.makeText(getApplicationContext(), R.string.billing_not_supported_message, Toast.LENGTH_LONG).show();
        }
    }

    public void subscribe() {
        String issueDate = getIssueDate();
        startSubscriptionFlow(issueDate);
        Analytics.track().eventSubscribeBtn(this, issueDate);
    }

    /**
     * True while the articles list shows no article.
     */
    public boolean listIsEmpty() {
        ListFragment articles = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.content_articles);
        ListAdapter adapter = articles == null ? null : articles.getListAdapter();
        return adapter == null || adapter.isEmpty();
    }

    private void showSectionsFragment() {
        Uri sections = Uri.withAppendedPath(getIntent().getData(), Economist.Section.NAME);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_sections_overlay, ContentSectionsListFragment.newInstance(sections)).commit();
    }

    public void hideSectionsFragment() {
        Fragment overlay = getSupportFragmentManager().findFragmentById(R.id.content_sections_overlay);
        if (overlay != null) {
            getSupportFragmentManager().beginTransaction().remove(overlay).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // In single pane the sections are reached from the menu.
        if (!isDualPane()) {
            menu.add(Menu.NONE, R.id.content_sections, Menu.NONE, R.string.content_section_header_title_subscribed);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.content_sections) {
            showSectionsFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.track().startEventViewContents(this, getIssueDate());
        bindService(new Intent(this, EditionDownloadManager.class), downloadConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        if (editionDownloadManager != null) {
            editionDownloadManager.setTableOfContentsCallback(null);
            editionDownloadManager = null;
        }
        unbindService(downloadConnection);
        Analytics.track().stopEventViewContents(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The billing helper is disposed only by the screen that set it up.
        if (initializedIAB && !isChangingConfigurations()) {
            ((SubscriberManager) getApplicationContext()).disposeIabHelper();
        }
        super.onDestroy();
    }
}
