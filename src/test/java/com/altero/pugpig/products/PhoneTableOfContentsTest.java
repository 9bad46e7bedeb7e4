/*
 * Checks that the audio issue opens the phone-style contents list from the toolbar icon, and that
 * tapping a row moves the reader to that row's page. ReaderHost.frames runs the scroll frames that
 * drawing would otherwise drive.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneTableOfContentsTest {

    @Test
    public void aFeedsPhoneStyleGivesThePhoneContentsWhoseRowsGoToTheirPages() throws Exception {
        DocumentViewController reader = ReaderHost.open("audio/opds.xml", "issue.audio");
        assertTrue(reader.handleIconClick("tableofcontents"));
        ReaderHost.frames(reader.getWindow().getDecorView());
        RecyclerView list = reader.findViewById(uk.co.priraro.R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 1 leads to page 1, and frames lets the move finish before the page number is read.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ReaderHost.frames(reader.getWindow().getDecorView());
        assertEquals(1, reader.pageControl().pageNumber());
    }
}
