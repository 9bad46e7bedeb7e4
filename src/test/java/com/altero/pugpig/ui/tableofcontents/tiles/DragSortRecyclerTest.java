/*
 * Drives DragSortRecycler on a 100 by 100 RecyclerView of five 20 px rows, each with a 10 px
 * handle at its left edge, and records the listener events in order. The one DragSortRecycler is
 * registered as the list's item decoration, item touch listener and scroll listener, with its
 * handle id and a zero auto-scroll window. Synthetic touches on the handle should give start, one
 * move, and stop. The same vertical path started outside the handle should give no events at all.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragSortRecyclerTest {

    /**
     * The handle is found only through this id, so the adapter and setViewHandleId must use the
     * same value.
     */
    private static final int HANDLE_ID = 0x7f0a0001;

    /** Rows 20 px high, each with a 10 px wide handle on its left. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout row = new FrameLayout(parent.getContext());
            // A fixed height of 20 px makes row i span y from 20i to 20i + 20, which is how the
            // touch positions below map to rows.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
            View handle = new View(parent.getContext());
            handle.setId(HANDLE_ID);
            row.addView(handle, new FrameLayout.LayoutParams(10, 20));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            // Five 20 px rows fill the 100 px list exactly, so all of them are laid out and none
            // needs scrolling.
            return 5;
        }
    }

    private final List<String> events = new ArrayList<>();

    private RecyclerView list() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new Rows());
        DragSortRecycler dragSort = new DragSortRecycler();
        dragSort.setViewHandleId(HANDLE_ID);
        // The zero auto-scroll window keeps the outcome from depending on the list scrolling
        // during the drag.
        dragSort.setAutoScrollWindow(0.0f);
        dragSort.setOnItemMovedListener((from, to) -> events.add("moved " + from + " " + to));
        dragSort.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {
            @Override public void onDragStart() { events.add("start"); }
            @Override public void onDragStop() { events.add("stop"); }
        });
        // One object fills three roles; the touches below reach it through the item touch
        // listener.
        list.addItemDecoration(dragSort);
        list.addOnItemTouchListener(dragSort);
        list.addOnScrollListener(dragSort.getScrollListener());
        // Layout must happen before the touches, or there would be no child views for them to hit.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        return list;
    }

    private void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both taken from the current uptime, so each event stands on
        // its own timestamp.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragByTheHandleMovesTheRow() {
        RecyclerView list = list();
        // x 5 falls inside the 10 px handle and y 10 inside row 0; y 70 falls in row 3 (60 to 80),
        // which gives "moved 0 3".
        touch(list, MotionEvent.ACTION_DOWN, 5, 10);
        touch(list, MotionEvent.ACTION_MOVE, 5, 40);
        touch(list, MotionEvent.ACTION_MOVE, 5, 70);
        touch(list, MotionEvent.ACTION_UP, 5, 70);
        assertEquals("[start, moved 0 3, stop]", events.toString());
    }

    @Test
    public void touchOutsideTheHandleDoesNotDrag() {
        RecyclerView list = list();
        // x 50 is outside the handle, so the same vertical path starts no drag.
        touch(list, MotionEvent.ACTION_DOWN, 50, 10);
        touch(list, MotionEvent.ACTION_MOVE, 50, 70);
        touch(list, MotionEvent.ACTION_UP, 50, 70);
        assertEquals("[]", events.toString());
    }
}
