/*
 * Drives a full download cycle from the storefront screen. A first tap on an issue's control
 * starts a download, a second tap cancels it and a third completes it. The test then checks the
 * Downloaded filter and the archive action. Storefront launches the activity against served feed
 * content and idles the looper between steps, and coverOf finds a given document's view by walking
 * the picker's view tree.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.google.android.material.tabs.TabLayout;
import com.altero.pugpig.ui.PPDocumentPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.server.ContentServer;
import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadTest {

    @Test
    public void tappingAFreeIssueDownloadsItsZipEditionAndArchivingDeletesIt() throws Exception {
        ContentServer server = Storefront.start("opds.xml");
        try {
            Activity screen = Storefront.launch();
            PPDocumentPicker picker = screen.findViewById(R.id.documentPicker);
            // Index 1 of the picker's documents must be the 12 December issue, and the cache path
            // checked later depends on that edition.
            Document doc = (Document) picker.documents().get(1);
            assertEquals("12 December 2026", doc.name());
            // The parent of the document's cover holds its other controls, so the controls tagged
            // 10 and 1 are looked up there.
            View controls = (View) coverOf(picker, picker, doc).getParent();
            // a second tap while it downloads cancels it, with no download-failed alert
            controls.findViewWithTag(10).performClick();
            // Waits at most 50 rounds of 20 ms idling for state 3, so the next tap lands while the
            // download is running.
            for (int i = 0; i < 50 && doc.state() != 3; i++)
                Storefront.idle(20);
            controls.findViewWithTag(10).performClick();
            Storefront.idle(500);
            assertEquals(0, doc.state());
            // A null latest dialog means no dialog of any kind has been shown by this point.
            assertNull(ShadowDialog.getLatestDialog());
            controls.findViewWithTag(10).performClick();
            // The third tap starts a fresh download, which gets up to 50 rounds of 100 ms idling
            // to reach state 5.
            for (int i = 0; i < 50 && doc.state() != 5; i++)
                Storefront.idle(100);
            assertEquals(5, doc.state());
            // the edition feed's zip enclosure is fetched and unpacked into the document's cache
            File page = new File(doc.filePath(), "Cache/editions/2026-12-12/pages/story.html");
            assertTrue(page.isFile());
            // its download notification ends as downloaded
            NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
            // One active notification remains after both the cancelled and the completed download.
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());
            // the Downloaded filter lists it alone
            ((TabLayout) screen.findViewById(R.id.filtersToolbar)).getTabAt(1).select();
            Storefront.idle(500);
            // Selecting the filter replaces the picker's list, so its size and first element
            // reflect only the filtered set.
            assertEquals(1, picker.documents().size());
            assertEquals(doc, picker.documents().get(0));

            // long press: the actions menu offers to archive; confirmed, the content goes
            controls.findViewWithTag(1).performLongClick();
            // The long press shows a list dialog whose first item is Archive. Choosing it opens a
            // second, confirmation dialog, and its positive button performs the archive.
            AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Archive", menu.getListView().getAdapter().getItem(0));
            shadowOf(menu).clickOnItem(0);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Storefront.idle(500);
            // Archiving returns the state to 0 and deletes the unpacked page file checked above.
            assertEquals(0, doc.state());
            assertFalse(page.exists());
        } finally {
            server.stop();
        }
    }

    /** The cover (tag 1) of the document's controls. */
    private static View coverOf(PPDocumentPicker picker, View view, Document doc) {
        // The tag must equal the Integer 1, so a tag of another type never matches. A tagged view
        // is accepted only if the picker maps it to this very document.
        if (Integer.valueOf(1).equals(view.getTag()) && picker.documentForView(view) == doc)
            return view;
        // Depth-first search over the children in order; the first match wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = coverOf(picker, ((ViewGroup) view).getChildAt(i), doc);
                if (found != null)
                    return found;
            }
        // Null means no cover of this document exists under the view.
        return null;
    }
}
