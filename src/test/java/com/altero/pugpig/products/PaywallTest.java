/*
 * Checks the paywall overlay on a preview of a paid issue. Page 0 is free and hides it, page 1 is
 * protected and shows it, and going back to page 0 hides it again. Each page change is followed by
 * idling so the reader's visibility update can run.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.altero.pugpig.ui.PPPagedDocControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PaywallTest {

    @Test
    public void protectedPageOfAnUnboughtPreviewShowsThePaywallAndFreePagesDoNot() throws Exception {
        // a paid issue with a sample link downloads as a preview; the store holds no purchase
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        assertTrue(reader._currentDocument.requiresAuthorisation());
        PPPagedDocControl pages = reader.pageControl();
        // The reader feed has two pages, and the second is protected.
        assertEquals(2, pages.numberOfPages());
        assertTrue(reader.pageNumberIsFree(0));
        assertEquals(View.GONE, reader._paywall.getVisibility());

        pages.setPageNumber(1);
        ReaderHost.idle(5);
        assertFalse(reader.pageNumberIsFree(1));
        assertEquals(View.VISIBLE, reader._paywall.getVisibility());

        // Going back shows the overlay is hidden again after having been visible, not merely
        // hidden before its first showing.
        pages.setPageNumber(0);
        ReaderHost.idle(5);
        assertEquals(View.GONE, reader._paywall.getVisibility());
    }
}
