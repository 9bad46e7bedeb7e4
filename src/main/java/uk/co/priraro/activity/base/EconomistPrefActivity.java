/*
 * Base for preference screens: a subclass names its preference XML through getPreferencesResource,
 * and onCreate loads it into the preference_activity layout and restyles the list. It keeps the
 * same started flag and the same Analytics resume and pause calls as the app's other activity
 * base. It handles home by starting Library, while the account, help and feedback items start
 * their screen and then finish this one.
 */
package uk.co.priraro.activity.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.ListView;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.NavigationIntents;

public abstract class EconomistPrefActivity extends PreferenceActivity implements DialogManager.ActivityFragmentStatus {
    private boolean started;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Must come before addPreferencesFromResource and getListView; PreferenceActivity expects
        // the layout to hold a ListView with the id android:id/list.
        setContentView(R.layout.preference_activity);

        addPreferencesFromResource(getPreferencesResource());
        styleListView(getListView());

        started = true;
    }

    private void styleListView(ListView listView) {
        listView.setDividerHeight(0);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        listView.setVerticalFadingEdgeEnabled(true);
    }

    protected abstract int getPreferencesResource();

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop. Either order leaves isAbleToAddFragment false once stopping begins.
        started = false;
        super.onStop();
    }

    @Override
    public boolean isAbleToAddFragment() {
        return started;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().onActivityPaused(this);
    }

    // action bar

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Unlike the other items, home does not finish, so this screen stays on the back stack
            // below Library.
            case android.R.id.home:
                startActivity(Library.createIntent());
                handled = true;
                break;
            case R.id.menu_action_account_settings:
                startActivity(NavigationIntents.accountSettingsIntent(this));
                // finish follows startActivity so the new screen replaces this one; going back
                // from it skips these preferences.
                finish();
                handled = true;
                break;
            case R.id.menu_action_help:
                startActivity(NavigationIntents.helpIntent(this));
                finish();
                handled = true;
                break;
            case R.id.menu_action_feedback_contact:
                startActivity(NavigationIntents.feedbackIntent(this));
                finish();
                handled = true;
                break;
        }
        return handled;
    }

}
