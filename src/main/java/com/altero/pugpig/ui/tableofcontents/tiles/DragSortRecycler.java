package com.altero.pugpig.ui.tableofcontents.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the user reorder the rows of a RecyclerView by dragging them by a handle. Add it to the
 * RecyclerView as item decoration, item touch listener and scroll listener. While a row is
 * dragged a see-through copy of it follows the finger; near the top or bottom edge the list
 * scrolls. On release the listener is told where the row moved.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    public interface OnDragStateChangedListener {
        void onDragStart();

        void onDragStop();
    }

    private int viewHandleId = View.NO_ID;
    private float floatingAlpha = 0.5f;
    private float autoScrollSpeed = 0.5f;
    private float autoScrollWindow = 0.1f;
    private OnItemMovedListener onItemMovedListener;
    private OnDragStateChangedListener onDragStateChangedListener;

    private RecyclerView recyclerView;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private Bitmap floatingItem;
    private final Rect floatingBounds = new Rect();
    private final Paint floatingPaint = new Paint();
    private int fingerOffsetY;
    private float fingerY;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
            if (isDragging()) {
                view.invalidateItemDecorations();
            }
        }
    };

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (isDragging() && recyclerView != null) {
                int dy = autoScrollStep();
                if (dy != 0) {
                    recyclerView.scrollBy(0, dy);
                    recyclerView.postOnAnimation(this);
                }
            }
        }
    };

    /**
     * Drags start only from the view with this id inside a row.
     */
    public void setViewHandleId(int id) {
        viewHandleId = id;
    }

    public void setFloatingAlpha(float alpha) {
        floatingAlpha = alpha;
    }

    /**
     * The fraction of the list height scrolled per second with the finger at the very edge.
     */
    public void setAutoScrollSpeed(float speed) {
        autoScrollSpeed = speed;
    }

    /**
     * The fraction of the list height, at the top and at the bottom, where dragging scrolls.
     */
    public void setAutoScrollWindow(float window) {
        autoScrollWindow = window;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        onItemMovedListener = listener;
    }

    public void setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        onDragStateChangedListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    private boolean isDragging() {
        return selectedPosition != RecyclerView.NO_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN || isDragging()) {
            return isDragging();
        }
        View row = view.findChildViewUnder(e.getX(), e.getY());
        if (row == null || !touchIsOnHandle(row, e)) {
            return false;
        }
        int position = view.getChildAdapterPosition(row);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        recyclerView = view;
        selectedPosition = position;
        floatingItem = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatingItem));
        floatingBounds.set(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        fingerY = e.getY();
        fingerOffsetY = (int) fingerY - row.getTop();
        if (onDragStateChangedListener != null) {
            onDragStateChangedListener.onDragStart();
        }
        view.invalidateItemDecorations();
        return true;
    }

    private boolean touchIsOnHandle(View row, MotionEvent e) {
        View handle = viewHandleId != View.NO_ID ? row.findViewById(viewHandleId) : row;
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        recyclerViewOffset(handle, row, handleRect);
        return handleRect.contains((int) e.getX(), (int) e.getY());
    }

    /**
     * Moves the rect from the handle's coordinates into the list's, through the row.
     */
    private static void recyclerViewOffset(View handle, View row, Rect rect) {
        View v = handle;
        while (v != row) {
            rect.offset(v.getLeft() - v.getScrollX(), v.getTop() - v.getScrollY());
            v = (View) v.getParent();
        }
        rect.offset(row.getLeft(), row.getTop());
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        if (!isDragging()) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = e.getY();
                floatingBounds.offsetTo(floatingBounds.left, (int) fingerY - fingerOffsetY);
                view.invalidateItemDecorations();
                view.removeCallbacks(autoScroll);
                if (autoScrollStep() != 0) {
                    view.postOnAnimation(autoScroll);
                }
                break;
            case MotionEvent.ACTION_UP:
                endDrag(view, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(view, false);
                break;
        }
    }

    /**
     * The pixels to scroll in one frame: none outside the edge windows, more the deeper the
     * finger is in one.
     */
    private int autoScrollStep() {
        int height = recyclerView.getHeight();
        float window = height * autoScrollWindow;
        if (window <= 0) {
            return 0;
        }
        float depth = 0;
        if (fingerY < window) {
            depth = -(window - fingerY) / window;
        } else if (fingerY > height - window) {
            depth = (fingerY - (height - window)) / window;
        }
        depth = Math.max(-1.0f, Math.min(1.0f, depth));
        return (int) (depth * autoScrollSpeed * height / 60.0f);
    }

    private void endDrag(RecyclerView view, boolean drop) {
        view.removeCallbacks(autoScroll);
        int from = selectedPosition;
        int to = drop ? positionUnderFloatingItem(view) : RecyclerView.NO_POSITION;
        selectedPosition = RecyclerView.NO_POSITION;
        if (floatingItem != null) {
            floatingItem.recycle();
            floatingItem = null;
        }
        view.invalidateItemDecorations();
        if (to != RecyclerView.NO_POSITION && to != from && onItemMovedListener != null) {
            onItemMovedListener.onItemMoved(from, to);
        }
        if (onDragStateChangedListener != null) {
            onDragStateChangedListener.onDragStop();
        }
    }

    private int positionUnderFloatingItem(RecyclerView view) {
        if (view.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        float centreY = floatingBounds.exactCenterY();
        View row = view.findChildViewUnder(floatingBounds.exactCenterX(), centreY);
        if (row == null) {
            // Past the first or last visible row.
            row = centreY < view.getChildAt(0).getTop() ? view.getChildAt(0) : view.getChildAt(view.getChildCount() - 1);
        }
        return view.getChildAdapterPosition(row);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A drag owns the gesture until the finger lifts, whatever the rows ask for.
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (isDragging() && floatingItem != null) {
            floatingPaint.setAlpha((int) (floatingAlpha * 255));
            c.drawBitmap(floatingItem, floatingBounds.left, floatingBounds.top, floatingPaint);
        }
    }
}
