// Stand-in for timehop's sticky-headers-recyclerview decoration (the served 0.4.3 AAR is built on
// the support RecyclerView, not androidx). It leaves room above the first row of each header group,
// draws that group's header there, and keeps the header of the top visible row pinned at the top
// until the next group's header pushes it up. Vertical lists only.
package com.timehop.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyRecyclerHeadersAdapter adapter;

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        this.adapter = adapter;
    }

    private boolean startsGroup(int position) {
        long id = adapter.getHeaderId(position);
        return id >= 0 && (position == 0 || adapter.getHeaderId(position - 1) != id);
    }

    /** A fresh header view for the row, bound and laid out to the list's width. */
    @SuppressWarnings("unchecked")
    private View headerView(RecyclerView parent, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
        adapter.onBindHeaderViewHolder(holder, position);
        View header = holder.itemView;
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        header.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < adapter.getItemCount() && startsGroup(position)) {
            outRect.set(0, headerView(parent, position).getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int top = parent.getPaddingTop();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() || adapter.getHeaderId(position) < 0) {
                continue;
            }
            boolean first = (i == 0);
            if (!first && !startsGroup(position)) {
                continue;
            }
            View header = headerView(parent, position);
            int y = child.getTop() - header.getHeight();
            if (first) {
                // The top row's header sticks to the top, pushed up by the next group's header.
                y = Math.max(top, y);
                if (i + 1 < parent.getChildCount()) {
                    View next = parent.getChildAt(i + 1);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && nextPosition < adapter.getItemCount() && startsGroup(nextPosition)) {
                        View nextHeader = headerView(parent, nextPosition);
                        y = Math.min(y, next.getTop() - nextHeader.getHeight() - header.getHeight());
                    }
                }
            }
            canvas.save();
            canvas.translate(left, y);
            header.draw(canvas);
            canvas.restore();
        }
    }
}
