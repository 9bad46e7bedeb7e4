/*
 * Hosts a two-tab archive screen, one tab running ArchiveSavedIssues and the other
 * ArchiveBackIssues as embedded activities, each with a bold-text tab indicator inflated from the
 * same layout. A new intent with display_back_issues set switches to the back-issues tab, and
 * id-based dialogs go through DialogFactory.
 */
package uk.co.priraro.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseTabActivity;
import uk.co.priraro.activity.dialog.DialogFactory;
import uk.co.priraro.view.EcoBoldText;

public class Archive extends BaseTabActivity {

    public static final String TAB_TAG_SAVED_ISSUES = "saved_issues",
            TAB_TAG_BACK_ISSUES = "back_issues";

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_archive);

        TabHost tabHost = getTabHost();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_SAVED_ISSUES);
        // Each tab inflates its own indicator view, since one view cannot have two parents.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        EcoBoldText title = (EcoBoldText) tabIndicator.findViewById(R.id.title);
        title.setText(getString(R.string.archive_tab_label_saved_issues));
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(new Intent(this, ArchiveSavedIssues.class));
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(TAB_TAG_BACK_ISSUES);
        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        title = (EcoBoldText) tabIndicator.findViewById(R.id.title);
        title.setText(getString(R.string.archive_tab_label_back_issues));
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(new Intent(this, ArchiveBackIssues.class));
        tabHost.addTab(tabSpec);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The flag defaults to false, so an intent without it leaves the current tab unchanged.
        if (intent.getBooleanExtra("display_back_issues", false)) {
            getTabHost().setCurrentTabByTag(TAB_TAG_BACK_ISSUES);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        DialogFactory.getPurchaseDialog(id, this);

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

    /**
     * Carries no extras, so a fresh archive opens on the first tab added, saved issues.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, Archive.class);
    }
}
