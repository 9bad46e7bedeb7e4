/*
 * Checks that the reader opens a downloaded issue at page 0, that a tap on the shown page switches
 * to full-page mode, and that a right-to-left swipe moves to page 1. Touches are built as raw
 * MotionEvents and dispatched to views. shownPage reports which page HTML a visible web view last
 * loaded.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderTest {

    @Test
    public void downloadedIssueOpensOnItsFirstPageAndASwipeShowsTheNext() throws Exception {
        DocumentViewController reader = ReaderHost.open("opds.xml", "issue.2026-12-05");
        PPPagedDocControl pages = reader.pageControl();
        assertEquals(2, pages.numberOfPages());
        assertEquals(0, pages.pageNumber());
        assertTrue(shownPage(pages.innerPagedDocControlEx()).endsWith("pages/cover.html"));

        // a tap on the page shown among the thumbnails zooms it to full page
        View synopsis = ((ViewGroup) pages).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap rather than a drag.
        touch(synopsis, MotionEvent.ACTION_DOWN, synopsis.getWidth() / 2f, synopsis.getHeight() / 2f, t);
        touch(synopsis, MotionEvent.ACTION_UP, synopsis.getWidth() / 2f, synopsis.getHeight() / 2f, t + 50);
        ReaderHost.idle(50);
        assertTrue(pages.isFullPageMode());

        PagedDocControlEx control = pages.innerPagedDocControlEx();
        t = SystemClock.uptimeMillis();
        int w = control.getWidth();
        // The swipe runs from 90% to 10% of the width over 150 ms, with two moves in between. On a
        // 1080-pixel-wide view that is x=972 to x=108.
        touch(control, MotionEvent.ACTION_DOWN, w * 0.9f, control.getHeight() / 2f, t);
        touch(control, MotionEvent.ACTION_MOVE, w * 0.5f, control.getHeight() / 2f, t + 50);
        touch(control, MotionEvent.ACTION_MOVE, w * 0.1f, control.getHeight() / 2f, t + 100);
        touch(control, MotionEvent.ACTION_UP, w * 0.1f, control.getHeight() / 2f, t + 150);
        // frames drives computeScroll so that the page slide completes before the page number is
        // checked.
        ReaderHost.frames(control);
        assertEquals(1, pages.pageNumber());
        assertTrue(shownPage(control).endsWith("pages/news.html"));
    }

    private static void touch(View view, int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched, so no view may hold on to it.
        event.recycle();
    }

    /** The base URL of the page loaded last into a visible web view of the control. */
    private static String shownPage(ViewGroup control) {
        // The control's first child is taken to hold the page web views, and an empty string is
        // returned if no visible one has loaded data.
        ViewGroup content = (ViewGroup) control.getChildAt(0);
        String shown = "";
        for (int i = 0; i < content.getChildCount(); i++) {
            // When several visible web views have loaded data, the last one in child order wins.
            if (content.getChildAt(i) instanceof android.webkit.WebView && content.getChildAt(i).getVisibility() == View.VISIBLE
                    && shadowOf((android.webkit.WebView) content.getChildAt(i)).getLastLoadDataWithBaseURL() != null) {
                shown = shadowOf((android.webkit.WebView) content.getChildAt(i)).getLastLoadDataWithBaseURL().baseUrl;
            }
        }
        return shown;
    }
}
