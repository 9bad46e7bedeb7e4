/*
 * Hosts PreferencesFragment in the preferences container and sets up the action bar with the
 * account title. It inflates the shared master menu but hides three of its entries. Help and
 * feedback start their screens with a push-up transition, home closes the screen, and finish plays
 * a push-down exit.
 */
package uk.co.priraro.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.priraro.R;
import uk.co.priraro.util.ActivityHelper;
import uk.co.priraro.util.NavigationIntents;

public class PreferencesActivity
        extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // replace swaps out any fragment already in the container, so one preferences fragment
        // sits there at a time, tagged with its simple class name.
        getFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.preferences_content,
                        new PreferencesFragment(),
                        PreferencesFragment.class.getSimpleName())
                .commit();

        ActivityHelper.initActivity(this, getString(R.string.account_pref_title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_master, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs before each display of the menu, so these entries stay hidden although
        // menu_master declares them.
        menu.findItem(R.id.menu_action_account_settings).setVisible(false);
        menu.findItem(R.id.menu_action_login_logout).setVisible(false);
        menu.findItem(R.id.menu_action_activity_digital_account).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The flag starts true and is cleared only in the default case, so false goes back just
        // for items this method does not handle, leaving them to other handlers.
        boolean action = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_action_account_settings:
                startActivity(NavigationIntents.accountSettingsIntent(this));
                overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
                break;
            case R.id.menu_action_help:
                startActivity(NavigationIntents.helpIntent(this));
                overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
                break;
            case R.id.menu_action_feedback_contact:
                startActivity(NavigationIntents.feedbackContactIntent(this));
                overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
                break;
            default:
                action = false;
                break;
        }
        return action;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.exit_push_down_out);
    }

}
