/*
 * Gives the app's activities a shared base: a started flag exposed through isAbleToAddFragment,
 * Analytics calls on resume and pause, legacy dialogs created by id, and one options menu inflated
 * from menu_master. Each time the menu is prepared, AppSettings.isLoggedIn decides whether the
 * activation item is shown and whether the login/logout item reads login or logout. Selecting that
 * item reads the same setting again: when logged in it shows a LogoutDialog through the framework
 * fragment manager, and otherwise it opens the login screen. The other menu items start screens
 * from NavigationIntents with a shared push-up animation.
 */
package uk.co.priraro.activity.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import uk.co.priraro.R;
import uk.co.priraro.activity.dialog.DialogFactory;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.dialog.LogoutDialog;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.AppSettings;
import uk.co.priraro.util.NavigationIntents;
import uk.co.priraro.util.network.NetUtils;

/**
 * Base for the app's activities. It records whether the activity is started so that isAbleToAddFragment can
 * be checked before showing dialogs. It also reports resume and pause to Analytics.
 */
public class BaseFragmentActivity extends AppCompatActivity implements DialogManager.ActivityFragmentStatus {
    /**
     * True from onCreate or onStart until onStop, so a stopped activity reports that it cannot add
     * fragments; it turns true again on the next onStart.
     */
    private boolean started;
    protected View contentView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set here as well as in onStart, so the flag already reads true between creation and the
        // first onStart.
        started = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared only after super.onStop returns, so code run inside the superclass stop still
        // sees true.
        started = false;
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

    @Override
    public boolean isAbleToAddFragment() {
        return started;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Ids not matched here fall to the Activity default, which returns null, so no dialog is
        // created for them.
        switch (id) {
            case 10104:
                dialog = DialogFactory.createDigitalContentErrorDialog(this);
                break;
            case DialogFactory.DialogCodes.DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                // Not cancelable, so back cannot close it; whoever shows it by DIALOG_PROGRESS
                // must dismiss it.
                dialog.setCancelable(false);
                ((ProgressDialog) dialog).setMessage(getString(R.string.dialog_progress));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    protected void commitSafely(androidx.fragment.app.FragmentTransaction ft) {
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            // Commit after the activity state was saved; ignored.
            return;
        }
    }

    // action bar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_master, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for ids not listed, which lets the system keep dispatching the selection to
        // other handlers such as fragments.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity instead of starting a parent, so the user returns to
                // whatever is below it on the back stack.
                finish();
                handled = true;
                break;
            case R.id.menu_action_login_logout:
                handleLoginLogout();
                handled = true;
                break;
            case R.id.menu_action_activity_digital_account:
                startActivity(NavigationIntents.activationIntent(this));
                // Each launched screen uses the same push-up pair, applied right after
                // startActivity so that it governs that transition.
                overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
                handled = true;
                break;
            case R.id.menu_action_account_settings:
                startActivity(NavigationIntents.accountSettingsIntent(this));
                overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
                handled = true;
                break;
            case R.id.menu_action_help:
                startActivity(NavigationIntents.helpIntent(this));
                overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
                handled = true;
                break;
            case R.id.menu_action_feedback_contact:
                startActivity(NavigationIntents.feedbackIntent(this));
                overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            // findItem returns null when the inflated menu lacks the item, hence the null checks
            // before each change.
            MenuItem login_logout_menu = menu.findItem(R.id.menu_action_login_logout);
            MenuItem activate_item_menu = menu.findItem(R.id.menu_action_activity_digital_account);
            // Runs each time the menu is prepared, so a change in login state shows on the next
            // display or after invalidateOptionsMenu.
            if (AppSettings.isLoggedIn(this)) {
                if (activate_item_menu != null)
                    activate_item_menu.setVisible(false);
                if (login_logout_menu != null) {
                    login_logout_menu.setTitle(R.string.menu_action_logout);
                }
            } else {
                if (activate_item_menu != null)
                    activate_item_menu.setVisible(true);
                if (login_logout_menu != null) {
                    login_logout_menu.setTitle(R.string.menu_action_login);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean handleLoginLogout() {
        // Returns true only on the logged-out path that starts the login screen; the logout dialog
        // path returns false.
        if (AppSettings.isLoggedIn(this)) {
            // User is logged in.
            // Show 'Logout' dialog.
            showDialog(new LogoutDialog(NetUtils.isNetworkConnected(this)));
        } else {
            // User is logged out.
            // Take user to login screen.
            Intent intent = NavigationIntents.loginIntent(getApplicationContext());
            startActivity(intent);
            overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
            return true;
        }
        return false;
    }

    private void showDialog(DialogFragment dialog) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Added under the tag dialog with no container view, so the fragment exists only to show
        // its dialog.
        ft.add(dialog, "dialog");
        ft.commit();
    }

}
