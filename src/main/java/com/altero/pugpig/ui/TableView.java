/*
 * A ListView shaped like a single-section table. It gets its row count and cells from a DataSource
 * and its row heights, display hook and selection from a Delegate. setDataSource wraps the
 * DataSource in a TableAdapter and must run before reloadData or reloadRowsAtIndexPaths, since
 * adapter is null until then. For each row, getView sets cellWidth, cellHeight and cell before
 * calling the data source, so cellWithIdentifier and dequeueReusableCellWithIdentifier, called
 * from inside that callback, size cells for the row being built.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class TableView extends ListView {
    private TableAdapter adapter;
    private Delegate delegate;
    /**
     * Both are set by getView just before the data source is asked for a cell. Outside that call
     * they hold whatever the last row left.
     */
    private int cellWidth, cellHeight;
    /**
     * Holds the recycled row view only while getView runs and is cleared afterward, so a dequeue
     * outside getView returns null.
     */
    private ViewGroup cell;

    protected TableView(Context context) {
        super(context);
        initControl();
    }

    protected TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    protected TableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    private void initControl() {
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setDivider(null);
        setDividerHeight(0);
        setOverScrollMode(OVER_SCROLL_NEVER);

        setCacheColorHint(Color.TRANSPARENT);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (delegate != null) {
                    // The delegate may return another index or null. Null cancels the selection,
                    // and any other value is what did-select receives.
                    Integer index = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, i);
                    if (index != null)
                        delegate.tableViewDidSelectRowAtIndexPath(TableView.this, index);
                }
            }
        });

        setPadding(0, 0, 0, 0);
    }

    /**
     * Creates a new RelativeLayout tagged with the identifier and sized to the current row. layout
     * is called directly so the cell has bounds before the ListView attaches it.
     */
    protected ViewGroup cellWithIdentifier(String identifier) {
        ViewGroup cell = new RelativeLayout(getContext());
        cell.setTag(identifier);

        ListView.LayoutParams params = new ListView.LayoutParams(cellWidth, cellHeight);
        cell.setLayoutParams(params);
        cell.layout(0, 0, cellWidth, cellHeight);
        cell.requestLayout();

        return cell;
    }

    /**
     * Hands back the recycled view only when its tag equals identifier. Otherwise it returns null,
     * and the caller builds a cell with cellWithIdentifier.
     */
    protected ViewGroup dequeueReusableCellWithIdentifier(String identifier) {
        if (cell == null || !cell.getTag().toString().equals(identifier))
            return null;

        ListView.LayoutParams params = new ListView.LayoutParams(cellWidth, cellHeight);
        cell.setLayoutParams(params);
        cell.layout(0, 0, cellWidth, cellHeight);
        cell.requestLayout();
        return cell;
    }

    protected int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    protected void reloadData() {
        adapter.notifyDataSetChanged();
    }

    protected void reloadRowsAtIndexPaths(ArrayList indexPaths) {
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();

        for (Object obj : indexPaths) {
            int index = (Integer)obj;
            // Only visible rows are rebound. The child index is offset by the first visible
            // position, so with first 10, index 12 uses child 2.
            if (index >= first && index <= last) {
                View view = getChildAt(index - first);
                adapter.getView(index, view, this);
            }
        }
    }

    protected void scrollToRowAtIndexPath(Integer position) {
        smoothScrollToPosition(position);
    }

    protected void setContentInsets(EdgeInsets contentInsets) {
        setPadding(contentInsets.left, contentInsets.top, contentInsets.right, contentInsets.bottom);
    }

    protected void setDataSource(DataSource dataSource) {
        adapter = new TableAdapter(dataSource);
        setAdapter(adapter);
    }

    protected void setDelegate(Delegate aDelegate) {
        delegate = aDelegate;
    }

    interface DataSource {
        int tableViewNumberOfRowsInSection(TableView tableView, int section);
        ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer index);
    }

    interface Delegate {
        Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer index);
        void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer index);
        float tableViewHeightForRowAtIndexPath(TableView tableView, Integer index);
        void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer index);
    }

    private class TableAdapter extends BaseAdapter {
        private DataSource dataSource;

        private TableAdapter(DataSource aDataSource) {
            dataSource = aDataSource;
        }

        @Override
        public int getCount() {
            // Always asks for section 0, because the table has a single section.
            return dataSource.tableViewNumberOfRowsInSection(TableView.this, 0);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cell = (ViewGroup)convertView;

            // set cell width
            cellWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            cellHeight = 0;

            // set cell height
            if (delegate != null) {
                // The float height is truncated to int. Without a delegate, the height stays 0.
                cellHeight = (int)delegate.tableViewHeightForRowAtIndexPath(TableView.this, position);
            }

            // configure
            cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
            if (delegate != null) {
                delegate.tableViewWillDisplayCell(TableView.this, cell, position);
            }

            ViewGroup result = cell;
            cell = null;
            return result;
        }

        @Override
        public int getViewTypeCount() {
            // With one view type, the ListView may hand any row's old view to any other row.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }
}
