/*
 * Lists the sections of one edition. loadSections reads an edition id from the launching intent's
 * data URI, queries that edition's section rows and binds each row's title. Resume and pause are
 * reported to Analytics, and each resume shows the bottom divider. The subscribe button opens the
 * subscription web page from the application context and logs an analytics event.
 */
package uk.co.priraro.activity;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.provider.ContentUriHelper;

public class IssueAtAGlance
        extends ListActivity {

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_issue_at_a_glance);

        bindClickListeners();
        loadSections();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getInstance().onActivityResumed(this);

        showUnsubscribedDivider();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Analytics.getInstance().onActivityPaused(this);
    }

    private void bindClickListeners() {

        findViewById(R.id.buy_single_issue_btn).setOnClickListener(buySingleIssueListener);
        findViewById(R.id.subscription_button).setOnClickListener(subscribeListener);
    }

    private void loadSections() {
        Uri data = getIntent().getData();

        // Get the edition id from the CONTENT URI
        long sectionId = ContentUriHelper.getIdFromUri(Economist.Edition.CONTENT_URI, data);
        // The edition id becomes the last path segment of the section-edition URI; with id 42 the
        // query goes to that URI ending in /42.
        Uri sectionContentUri = ContentUris.withAppendedId(Economist.SectionEdition.CONTENT_URI, sectionId);

        // managedQuery ties the cursor to this activity's lifecycle. The selection keeps only rows
        // whose access is above zero, and the null projection returns all columns.
        Cursor cursor = managedQuery(sectionContentUri, null, "access>0", null, null);
        // The title column fills the section title view in each row; flag 0 turns off the
        // adapter's automatic requery.
        setListAdapter(new SimpleCursorAdapter(this, R.layout.list_item_issue_at_a_glance, cursor, new String[] { "title" }, new int[] { R.id.issue_glance_section_title }, 0));
    }

    private View.OnClickListener buySingleIssueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener subscribeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = WebActivity.getSubscriptionIntent(getApplicationContext());
            // The application context is not an Activity, so the new-task flag is needed to start
            // from it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
            overridePendingTransition(R.anim.entry_slide_in_right, R.anim.entry_slide_out_left);
            Analytics.getInstance().eventSubscribeBtn(getApplicationContext(), null);
        }
    };

    private void showUnsubscribedDivider() {
        // This runs on every resume, so the divider is visible whenever the screen is showing.
        findViewById(R.id.content_unsubscribed_bottom_div).setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.exit_push_down_out);
    }
}
