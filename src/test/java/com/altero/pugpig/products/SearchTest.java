/*
 * Drives in-issue search through the reader's own UI under Robolectric. The test opens the sample
 * issue, shows the search field from the toolbar icon, and submits a query as the keyboard's
 * search action would. It then waits for the SearchControl's second child to become a list with
 * more than one row, reads two rows through the row helper, and taps the second hit.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.ui.SearchControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {

    @Test
    public void searchInTheIssueListsHitsInPageOrderAndAHitOpensItsPage() throws Exception {
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        assertTrue(reader.handleIconClick("search"));
        EditText field = reader.findViewById(com.altero.pugpig.products.lib.R.id.search_view);
        field.setText("tides");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchControl control = reader.searchControl();
        // Results arrive after the query is submitted, so this polls until child index 1 exists
        // and its adapter holds at least two rows; reading the list earlier could find it missing
        // or short.
        ReaderHost.idleUntil(() -> control.getChildAt(1) != null && ((ListView) control.getChildAt(1)).getAdapter().getCount() > 1);
        ListView results = (ListView) control.getChildAt(1);
        // one row per page, in page order, with the page title and the text around the hit
        assertEquals("Leader: Tides rise.", row(results, 0));
        assertEquals("Briefing: Tides and tides again.", row(results, 1));

        // Clicking position 1 with id 1 picks the second hit; running frames on the decor view
        // lets the page change settle before the page number is read, which must then be 1.
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        ReaderHost.frames(reader.getWindow().getDecorView());
        assertEquals(1, reader.pageControl().pageNumber());
    }

    /**
     * Builds "title: context" from a fresh row view at position i. The row must be a ViewGroup
     * whose first two children are TextViews; a row laid out any other way fails with a
     * ClassCastException.
     */
    private static String row(ListView results, int i) {
        ViewGroup row = (ViewGroup) results.getAdapter().getView(i, null, results);
        return ((TextView) row.getChildAt(0)).getText() + ": " + ((TextView) row.getChildAt(1)).getText();
    }
}
