/*
 * Drives an edition download through EditionDownloadManager three times on one served edition to
 * check cancelling and deleting from the Library. Services are run one at a time with
 * OldTreeHost.run or drained with settle, so the test chooses when the cancel menu item is tapped:
 * during the first step, then while the ad bundle downloads. After each cancel, the download
 * status in the provider and the files under the library path show how far the download got. A
 * full download followed by a confirmed long-press delete must leave status -1 and no content
 * file.
 */
package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import uk.co.priraro.AppHost;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.R;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.service.EditionDownloadTest;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IssueDeleteTest {

    @Test
    public void cancelledDownloadGoesBackAndADeletedIssueLosesItsFiles() throws Exception {
        Application app = AppHost.start();
        Uri edition = EditionDownloadTest.served(app);
        Intent view = Library.createIntent();
        view.setDataAndType(view.getData(), view.resolveType(app));
        ActivityController<Library> library = Robolectric.buildActivity(Library.class, view).setup();
        OldTreeHost.settle(app);

        // the Library's overflow menu has its cancel item; a tap on it while the edition's first step runs: the edition goes back to the start
        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        // Only the first service this start produced is run, so the cancel below lands while the
        // edition's first step is in progress.
        OldTreeHost.run(shadowOf(app).getNextStartedService());
        ArrayList<View> more = new ArrayList<>();
        // The overflow button is found by its content description, and clicking it builds the
        // options menu read next.
        library.get().getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        Menu menu = shadowOf(library.get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_action_cancel_download).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.menu_action_cancel_download, 0));
        // the zip already asked for still arrives, but is no longer unpacked; once its callback has run the edition is still at the start
        OldTreeHost.settle(app);
        // Status 0 and a missing manifest show the edition went back to the start even though the
        // requested zip arrived.
        assertEquals(0, Query.getDllStatus(app.getContentResolver(), edition));
        assertFalse(new File(FileManager.getLibraryPath(), "20261219/edition/UK/MANIFEST.xml").exists());

        // a tap on it while the ad bundle downloads: the bundle still arrives, but no section is fetched
        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        Intent next = null;
        // Started services run one by one, with the main looper idled between them, until the next
        // one's data names an ADS_ file. The loop is capped at 500 passes of 10 ms each. The ad
        // service found is held back, not run, while cancel is tapped.
        for (int i = 0; i < 500 && (next == null || !String.valueOf(next.getData()).contains("ADS_")); i++) {
            if (next != null)
                OldTreeHost.run(next);
            Thread.sleep(10);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            next = shadowOf(app).getNextStartedService();
        }
        assertTrue(shadowOf(library.get()).getOptionsMenu().performIdentifierAction(R.id.menu_action_cancel_download, 0));
        // The held ad-bundle service runs only after the cancel, so the bundle arrives but no
        // section content follows.
        OldTreeHost.run(next);
        OldTreeHost.settle(app);
        File content = new File(FileManager.getLibraryPath(), "20261219/edition/content/a.html");
        assertFalse(content.exists());

        // downloaded, then deleted by a long press on its cover
        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        // With no cancel, the third download settles completely and writes the content file.
        OldTreeHost.settle(app);
        assertTrue(content.exists());
        Gallery covers = (Gallery) library.get().findViewById(R.id.library_gallery_covers);
        long id = Query.getEditionId(app, Query.getIssueIdByDate(app, "20261219"));
        // The long press passes the edition id looked up from the issue's date as the gallery item
        // id, and this opens the confirmation dialog.
        covers.getOnItemLongClickListener().onItemLongClick(covers, covers.getAdapter().getView(0, null, covers), 0, id);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the positive button lets the delete finish before the status and the file
        // are checked.
        OldTreeHost.settle(app);
        // -1 is the status left after a delete, which differs from the 0 left by a cancelled
        // download.
        assertEquals(-1, Query.getDllStatus(app.getContentResolver(), edition));
        assertFalse(content.exists());
    }
}
