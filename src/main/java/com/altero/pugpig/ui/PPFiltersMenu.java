/*
 * A ListView, used as a drawer menu, that offers the same filter-manager operations as the tab
 * bar. The filters live in an ArrayAdapter subclass that skips duplicate display names, and each
 * row is styled from the theme, with the selected position highlighted. A row tap and
 * setCurrentFilterIndex both go through setSelectedItem. That method clamps the position, marks
 * the row checked, closes the drawer in the hosting activity, and sends control event 2 only when
 * the position changes. _selectedPosition is the only record of the current filter.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPFiltersMenu extends ListView implements PPDocumentPickerFilterManager
{ 
    private Activity activity;
    /**
     * This starts at 0 by field default, so the first filter counts as current before any
     * selection, and selecting position 0 first sends no event.
     */
    private int _selectedPosition;
    /**
     * The same adapter feeds the rows shown and every filter lookup by index.
     */
    private FiltersAdapter _filters;

    private final Control.EventManager em = new Control.EventManager(this);

    private class FiltersAdapter extends ArrayAdapter<PPDocumentFilter>
    {
        public FiltersAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter inflates R.layout.filter_item and fills it from the item's toString;
            // styleItem then applies theme fonts and colours.
            View rowView = super.getView(position, convertView, parent);

            return styleItem(position, rowView);
        }

        @Override
        public void add(PPDocumentFilter object)
        {
            // Don't add a filter with a display name that already exists
            for (int i = 0; i < this.getCount(); i++)
            {
                // The check is an exact equals on displayName. Because addFilter goes through this
                // override, duplicates are ignored silently.
                if (this.getItem(i).displayName().equals(object.displayName()))
                {
                    return;
                }
            }

            super.add(object);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            // The row position is passed as the filter index, since rows follow adapter order.
            setSelectedItem(position);
        }
    }

    public PPFiltersMenu(Context context)
    {
        super(context);
        initControl(context);
    }

    public PPFiltersMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initControl(context);
    }

    public PPFiltersMenu(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initControl(context);
    }

    private void initControl(Context context)
    {
        if (isInEditMode())
        {
            Application.initialiseInEditModeForView(this);
        }

        // Set the adapter for the list view
        _filters = new FiltersAdapter(context, R.layout.filter_item); 
        setAdapter(_filters);

        // Set the list's click listener                
        setOnItemClickListener(new DrawerItemClickListener());
        
        if (context instanceof Activity) {
            // The drawer can only be closed when the menu was created with an Activity context.
            activity = (Activity) context;
        }

        final PPTheme theme = PPTheme.currentTheme();

        final int backgroundColor = theme.colorForKey("Picker.Filters.BackgroundColor");
        PPTheme.setMaterialBackgroundColor(this, backgroundColor);
        // The divider is drawn in the background colour, so rows show no visible separator.
        setDivider(new ColorDrawable(backgroundColor));
    }

    private void setSelectedItem(int position)
    {
        // The position is clamped to the last row. With 3 filters, 9 becomes 2; with none it
        // becomes -1, and the method then does nothing.
        if (position >= _filters.getCount())
        {
            position = _filters.getCount() - 1;
        }
        if (position >= 0) {
            // The row is checked and the drawer closed even when the position is unchanged, so
            // tapping the current row just closes the drawer.
            setItemChecked(position, true);
            if (activity != null) {
                // If the activity has no R.id.drawer_layout, the drawer step is skipped.
                DrawerLayout dl = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                if (dl != null) {
                    dl.closeDrawer(Gravity.START);
                }
            }

            // Post change notification
            if (position != _selectedPosition)
            {
                // The value is stored before the event is sent, so targets that read
                // currentFilterIndex or currentFilter see the new selection.
                _selectedPosition = position;

                sendActionsForControlEvents(2);
            }
        }
    }

    private View styleItem(int position, View view)
    {
        // A null row is returned as is.
        if (view == null) {
            return view;
        }
        final PPTheme theme = PPTheme.currentTheme();

        // This assumes the filter_item row is itself a TextView.
        final TextView text = (TextView)view;

        final Font defaultFont = theme.fontForKey("Picker.Filters.Font");
        text.setTypeface(defaultFont.typeface);
        // The font size is applied in raw pixels, not scaled units.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFont.size);

        // The highlight compares against _selectedPosition, not the ListView checked state, at the
        // moment the row is built.
        if (position == _selectedPosition) {
            final int backgroundColor = theme.colorForKey("Picker.Filters.SelectionBackgroundColor");
            PPTheme.setMaterialBackgroundColor(text, backgroundColor);
            text.setTextColor(theme.colorForKey("Picker.Filters.SelectionTextColor",
                            PPColorUtils.textColorForBackgroundColor(backgroundColor)));
        }
        else {
            final int backgroundColor = theme.colorForKey("Picker.Filters.BackgroundColor");
            PPTheme.setMaterialBackgroundColor(text, backgroundColor);
            text.setTextColor(theme.colorForKey("Picker.Filters.TextColor",
                            PPColorUtils.textColorForBackgroundColor(backgroundColor)));
        }
        return text;
    }

    // Interface methods

    @Override
    public void addActionForControlEvents(Object target, String selectorName, int controlEvents) {
        em.addActionForControlEvents(target, selectorName, controlEvents);
    }

    @Override
    public void addFilter(PPDocumentFilter filter)
    {
        _filters.add(filter);
    }

    @Override
    public void removeActionForControlEvents(Object target, String selectorName, int controlEvents) {
        em.removeActionForControlEvents(target, selectorName, controlEvents);
    }

    public void sendActionsForControlEvent(int controlEvent, Object sender) {
        em.sendActionsForControlEvents(controlEvent, sender);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    @Override
    public PPDocumentFilter currentFilter()
    {
        int index = currentFilterIndex();

        // The bounds check covers an empty adapter after reset, where _selectedPosition may still
        // hold an old value.
        return index >= 0 && index < _filters.getCount() ?
                _filters.getItem(index) : null;
    }

    @Override
    public int currentFilterIndex()
    {
        // reset does not change this value, so it keeps the last selected position.
        return _selectedPosition;
    }

    @Override
    public void reset()
    {
        // Only the filters are cleared; the selected position is kept.
        _filters.clear();
    }
    
    @Override
    public void setCurrentFilterIndex(int idx)
    {
        setSelectedItem(idx);
    }

    @Override
    public ArrayList documentsForFilterIndex(int filterIndex)
    {
        if (filterIndex >= 0 && filterIndex < _filters.getCount())
        {
            PPDocumentFilter filter = _filters.getItem(filterIndex);
            return filter.applyToDocuments(PPDocumentManagerFilters.availableDocuments());
        }

        // An invalid index yields an empty list, not null.
        return new ArrayList();
    }

    @Override
    public int filterIndexForDisplayName(String name)
    {
        for (int i = 0; i < _filters.getCount(); i++)
        {
            // This returns the first match; add rejects duplicate names, so there is only one.
            if (_filters.getItem(i).displayName().equals(name))
            {
                return i;
            }
        }

        return -1;
    }
}
