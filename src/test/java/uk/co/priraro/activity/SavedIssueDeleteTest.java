/*
 * Checks that deleting a saved issue from the archive's saved-issues screen resets the edition's
 * download status and removes its unpacked files. The edition is first downloaded through the
 * edition download service and then marked as saved through the content provider. The test then
 * opens the saved-issues activity and drives the fragment's context menu on the cover view of its
 * single row, without a real long press.
 */
package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import uk.co.priraro.AppHost;
import uk.co.priraro.Economist;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.fragment.SavedIssuesFragment;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.service.EditionDownloadTest;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SavedIssueDeleteTest {

    @Test
    public void aSavedIssuesMenuDeletesItFromTheArchive() throws Exception {
        Application app = AppHost.start();
        // served returns the edition's address, which is later used both as the download service's
        // data and to read the download status back.
        Uri edition = EditionDownloadTest.served(app);
        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        OldTreeHost.settle(app);
        // as the back issues' download marks it (saving there is for subscribers)
        ContentValues saving = new ContentValues();
        // With saved set to 2, the saved-issues list is expected to hold exactly this issue, as
        // the count of 1 below checks.
        saving.put("saved", 2);
        // The issue's row address is the issue URI plus the id found from the issue's date;
        // concatenating with an empty string turns the id into a path segment.
        app.getContentResolver().update(Uri.withAppendedPath(Economist.Issue.URI, "" + Query.getIssueIdByDate(app, "20261219")), saving, null, null);

        ArchiveSavedIssues saved = Robolectric.buildActivity(ArchiveSavedIssues.class, new Intent(app, ArchiveSavedIssues.class)).setup().get();
        OldTreeHost.settle(app);
        SavedIssuesFragment fragment = (SavedIssuesFragment) saved.getSupportFragmentManager().findFragmentById(R.id.saved_issues_fragment);
        ListView list = fragment.getListView();
        // A count of exactly 1 makes position 0 below this issue's row, so the menu acts on the
        // right cover.
        assertEquals(1, list.getAdapter().getCount());
        View cover = list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_archive_img);

        // the cover's menu: "Delete text and audio" resets the issue and deletes its files
        ContextMenuBuilder menu = new ContextMenuBuilder(saved);
        // Calling onCreateContextMenu with a bare ContextMenuBuilder fills the menu for the cover
        // view, and the delete entry is expected to be its first item.
        fragment.onCreateContextMenu(menu, cover, null);
        MenuItem delete = menu.getItem(0);
        File content = new File(FileManager.getLibraryPath(), "20261219/edition/content/a.html");
        // The file is checked before the delete, so its absence afterwards shows that the delete
        // removed it rather than that it was never unpacked.
        assertTrue(content.exists());
        fragment.onContextItemSelected(delete);
        OldTreeHost.settle(app);
        // -1 is the download status read back through the edition's address once the reset has
        // been settled.
        assertEquals(-1, Query.getDllStatus(app.getContentResolver(), edition));
        assertFalse(content.exists());
    }
}
