/*
 * Base for archive screens. It binds an EditionDownloadManagerBinder to the application context
 * while the activity is resumed and unbinds it on pause. The archive menu uses the same binder:
 * the cancel-download item shows only while the binder reports a download in progress, and
 * choosing it cancels that download.
 */
package uk.co.priraro.activity.base;

import android.view.Menu;
import android.view.MenuItem;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.service.EditionDownloadManagerBinder;
import uk.co.priraro.util.IntentFactory;
import uk.co.priraro.util.Log;

public abstract class BaseArchiveIssues extends BaseFragmentActivity {

    /**
     * One binder per activity instance, bound again on every resume and released on every pause.
     */
    private EditionDownloadManagerBinder editionServiceBinder = new EditionDownloadManagerBinder();

    @Override
    protected void onResume() {
        super.onResume();

        // Bind the download service
        editionServiceBinder.initAndBind(getApplicationContext());
    }

    @Override
    protected void onPause() {
        // Errors from unbinding are logged and swallowed so that super.onPause still runs.
        try {
            editionServiceBinder.unbind(getApplicationContext());
        } catch (Throwable t) {
            if (Log.errorLoggingEnabled())
                Log.e(t.getMessage());
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_library:
                startActivity(Library.createIntent());
                break;
            case R.id.menu_action_archive_account_settings:
            	startActivity(IntentFactory.getAccountPrefs(this));
            	break;
            case R.id.menu_action_help_and_feedback:
            	startActivity(IntentFactory.getHelp(this));
            	break;
            case R.id.menu_action_cancel_download:
            	editionServiceBinder.cancelDownload();
            	break;
            default:
                break;
        }
        // False is returned even for handled items, so normal menu processing carries on, for
        // example to fragments.
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            MenuItem menuItem;
            // Visibility is recomputed each time the menu opens, so the cancel item follows the
            // current download state.
            if(editionServiceBinder.isDownloading()) {
                menuItem = menu.findItem(R.id.menu_action_cancel_download);
                if (menuItem != null)
                    menuItem.setVisible(true);
            } else {
                menuItem = menu.findItem(R.id.menu_action_cancel_download);
                if (menuItem != null)
                    menuItem.setVisible(false);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_archive, menu);

        // Returning true lets the inflated menu be displayed.
        return true;
    }
}
