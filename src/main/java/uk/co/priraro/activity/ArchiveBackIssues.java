/*
 * Shows back issues by year in a BackIssuesYearFragment placed in backissues_area under a fixed
 * tag and committed through commitSafely.
 */
package uk.co.priraro.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseArchiveIssues;
import uk.co.priraro.activity.fragment.BackIssuesYearFragment;

public class ArchiveBackIssues extends BaseArchiveIssues {

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_archive_back_issues);

        // After recreation the tagged fragment is restored, so a new one is added only when none
        // exists.
        if (getSupportFragmentManager().findFragmentByTag("BackIssuesYearFragment") == null) {
            showYearlyBackIssues();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent always replaces the fragment, restarting the yearly view.
        super.onNewIntent(intent);
        showYearlyBackIssues();
    }

    private void showYearlyBackIssues() {
        BackIssuesYearFragment df = BackIssuesYearFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.backissues_area, df, "BackIssuesYearFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitSafely(ft);
    }


}
