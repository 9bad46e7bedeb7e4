/*
 * Checks the scrapbook round trip from the reader. The scrapbook icon's menu adds the current page
 * and copies its linked files, the scrapbook screen lists the page, and its remove action empties
 * the scrapbook. Each icon click opens a list dialog, and choose picks an item in the latest one.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScrapbookTest {

    @Test
    public void pageSavedFromTheReaderIsListedInTheScrapbookAndCanBeRemoved() throws Exception {
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        assertTrue(reader.handleIconClick("scrapbooktoggle"));
        choose(0); // "Add to scrapbook"
        // The app delegate's scrapbook has its own data source, separate from the issue's.
        assertEquals(1, reader.appDelegate().scrapbook().dataSource().numberOfPages());
        // the files that the page links to are copied with it
        URL next = ((DocumentExtendedDataSource) reader.appDelegate().scrapbook().dataSource()).linkForPageNumber(0, "next");
        // The page's link named next resolves to a local path in the scrapbook's copy, and that
        // file must exist.
        assertTrue(new File(next.getPath()).exists());

        assertTrue(reader.handleIconClick("scrapbooktoggle"));
        choose(1); // "Scrapbook"
        // The scrapbook opens as a newly started activity that shows the one saved page.
        ScrapbookingViewController scrapbook = (ScrapbookingViewController) ReaderHost.showNext();
        assertEquals(1, scrapbook.pageControl().numberOfPages());
        assertTrue(scrapbook.handleIconClick("scrapbookdirecttoggle"));
        choose(0); // "Remove"
        assertEquals(0, reader.appDelegate().scrapbook().dataSource().numberOfPages());
    }

    private static void choose(int item) throws InterruptedException {
        ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // performItemClick needs a view for the row, so the adapter builds one, and both position
        // and id are the item index.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        ReaderHost.idle(5);
    }
}
