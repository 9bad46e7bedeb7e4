/*
 * Checks global search from inside the reader. A downloaded free issue is open, a search for a
 * word returns hits, and picking the first hit opens that issue again at the matching page.
 * ReaderHost opens and lists the feed, showNext builds each activity the app starts, and idleUntil
 * waits for asynchronous results.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.altero.pugpig.net.DocumentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FreeIssueSearchTest {

    @Test
    public void aHitInAllIssuesOpensADownloadedFreeIssueAgainAtItsPage() throws Exception {
        DocumentViewController reader = ReaderHost.open("opds.xml", "issue.2026-12-05");
        // Lists the same feed again, as the app does on each refresh, after the issue has been
        // downloaded.
        ReaderHost.list("opds.xml");
        // opening a free issue again downloads it again while its reader shows it
        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://search"));
        Activity search = ReaderHost.showNext();
        EditText field = TableOfContentsTest.find(search.getWindow().getDecorView(), EditText.class);
        field.setText("second");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = TableOfContentsTest.find(search.getWindow().getDecorView(), ListView.class);
        // Results arrive asynchronously, so the adapter may be null or empty at first.
        ReaderHost.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        DocumentViewController opened = (DocumentViewController) ReaderHost.showNext();
        // Reopening downloads the issue again, so the test waits for state 5 and a few more rounds
        // before it reads the page number.
        ReaderHost.idleUntil(() -> DocumentManager.sharedManager().documentWithUuid("issue.2026-12-05").state() == 5);
        ReaderHost.idle(20);
        assertEquals(1, opened.pageControl().pageNumber());
    }
}
