/*
 * Checks the paging ScrollView's dragging, animated moves and axis lock against a delegate that
 * records its callbacks by name, in order. pagedScrollView builds a 100 by 100 view over 300 by
 * 100 content, so there are three pages side by side. touch sends synthetic events at a fixed y,
 * and finishAnimation moves the clock forward and runs computeScroll until the view stops
 * decelerating. Each test then compares the final offset and the recorded callback list.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScrollView2DTest {

    private final List<String> calls = new ArrayList<>();

    private final ScrollViewDelegate recorder = new ScrollViewDelegate() {
        @Override public void scrollViewWillBeginDragging(ScrollView s) { calls.add("willBeginDragging"); }
        // didScroll is recorded only once, so the expected list does not depend on how many scroll
        // frames happen.
        @Override public void scrollViewDidScroll(ScrollView s) { if (!calls.contains("didScroll")) calls.add("didScroll"); }
        @Override public void scrollViewDidEndDragging(ScrollView s, boolean decelerate) { calls.add("didEndDragging " + decelerate); }
        @Override public void scrollViewWillBeginDecelerating(ScrollView s) { calls.add("willBeginDecelerating"); }
        @Override public void scrollViewDidEndDecelerating(ScrollView s) { calls.add("didEndDecelerating"); }
    };

    private ScrollView pagedScrollView() {
        ScrollView scrollView = new ScrollView(RuntimeEnvironment.getApplication());
        scrollView.setPagingEnabled(true);
        scrollView.setDelegate(recorder);
        // The view is measured and laid out at 100 px before the content size is set; with 300 px
        // of content, the pages reached in these tests sit at x offsets 100 and 200.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 100, 100);
        scrollView.setContentSize(new Size(300, 100));
        return scrollView;
    }

    private void touch(ScrollView view, int action, float x, long time) {
        // The down time is 0 and the meta state is 0; y stays at 50, so only x carries the
        // gesture.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 50, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void finishAnimation(ScrollView view) {
        // Each step is 20 ms of clock time, and the cap of 100 steps (2 s) keeps a view that never
        // stops from looping forever; the assertions then fail instead.
        for (int i = 0; i < 100 && view.isDecelerating(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            view.computeScroll();
        }
    }

    @Test
    public void slowDragSettlesOnTheNearestPage() {
        ScrollView view = pagedScrollView();
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 90 to 30 over three seconds, too slowly for a fling; the drag
        // alone scrolls 90 - 30 = 60 px, and 60 is 40 px from page 100 but 60 px from page 0, so
        // the view settles at 100 and reports didEndDragging with true.
        touch(view, MotionEvent.ACTION_DOWN, 90, t);
        touch(view, MotionEvent.ACTION_MOVE, 60, t + 1000);
        touch(view, MotionEvent.ACTION_MOVE, 30, t + 2000);
        touch(view, MotionEvent.ACTION_UP, 30, t + 3000);
        assertEquals(60, view.getScrollX());
        finishAnimation(view);

        assertEquals(new Point(100, 0), view.contentOffset());
        assertFalse(view.isDragging());
        assertEquals("[willBeginDragging, didScroll, didEndDragging true, willBeginDecelerating, didEndDecelerating]", calls.toString());
    }

    @Test
    public void animatedMoveEndsWithDidEndDecelerating() {
        ScrollView view = pagedScrollView();
        // An animated move reports only didScroll and didEndDecelerating; it fires none of the
        // dragging callbacks.
        view.setContentOffset(new Point(200, 0), true);
        finishAnimation(view);
        assertEquals(new Point(200, 0), view.contentOffset());
        assertEquals("[didScroll, didEndDecelerating]", calls.toString());
    }

    @Test
    public void lockedAxisIsHeld() {
        ScrollView view = pagedScrollView();
        // With y locked at 0, the requested y of 40 is dropped, while the x of 150 passes through
        // unchanged even though paging is on.
        view.lockToY(0);
        view.setContentOffset(new Point(150, 40));
        assertEquals(new Point(150, 0), view.contentOffset());
    }
}
