/*
 * Opens an issue from the tablet feed and checks that its contents use two RecyclerViews: one
 * listing sections and one listing the chosen section's articles. A touch on the second section
 * row is dispatched, the first article row is clicked, and the reader must land on page 1.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TabletTableOfContentsTest {

    @Test
    public void aFeedsTabletStyleGivesTheTabletContentsWhoseRowsGoToTheirPages() throws Exception {
        DocumentViewController reader = ReaderHost.open("audio/tablet.xml", "issue.audio.tablet");
        assertTrue(reader.handleIconClick("tableofcontents"));
        ReaderHost.frames(reader.getWindow().getDecorView());
        // a tap on the second section lists its articles beside the sections
        RecyclerView sections = reader.findViewById(uk.co.priraro.R.id.section_recycler_view);
        // The feed must give exactly two sections, so position 1 is the second one, whose view
        // holder is read next.
        assertEquals(2, sections.getAdapter().getItemCount());
        View second = sections.findViewHolderForAdapterPosition(1).itemView;
        // A down event then an up event go through the RecyclerView's own touch dispatch, as a
        // finger tap would, at a point one pixel inside the row's top-left corner.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            sections.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, second.getLeft() + 1, second.getTop() + 1, 0));
        // The idle lets the article list fill for the chosen section before its first row is read.
        ReaderHost.idle(2);
        RecyclerView list = reader.findViewById(uk.co.priraro.R.id.article_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ReaderHost.frames(reader.getWindow().getDecorView());
        assertEquals(1, reader.pageControl().pageNumber());
    }
}
