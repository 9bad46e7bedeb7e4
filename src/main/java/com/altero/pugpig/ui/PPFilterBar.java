/*
 * A horizontal tab bar that keeps an ordered list of document filters, shows one tab per filter,
 * and tracks which filter is current. Adding filters or resetting them rebuilds every tab through
 * reloadData, which reselects the current tab without raising an event. When the user taps a tab,
 * the selection listener updates the index through setActiveIndex and sends control event 2 to
 * registered targets. setCurrentFilterIndex updates the index at once, but selects the tab later
 * with suppressTabSelectEvent set, so that change sends no event. The documents for a filter are
 * the filter applied to PPDocumentManagerFilters.availableDocuments().
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class PPFilterBar extends TabLayout implements PPDocumentPickerFilterManager
{
    /**
     * -1 means no current filter; isValidFilterIndex rejects it, so currentFilter returns null.
     */
    protected int                   currentFilterIndex   = -1;
    protected ArrayList<PPDocumentFilter> filters        = new ArrayList<PPDocumentFilter>();
    /**
     * Set only around programmatic tab.select() calls, so that onTabSelected does not mistake them
     * for a user choice and send event 2; it must be cleared straight after.
     */
    protected boolean               suppressTabSelectEvent = false;
    protected Font tabFont;

    private final Control.EventManager em = new Control.EventManager(this);

    public PPFilterBar(Context context)
    {
        super(context);
        initControl();
    }

    public PPFilterBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initControl();
    }

    public PPFilterBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Called by name from setCurrentFilterIndex. getTabAt returns null for -1 or an out-of-range
     * index, and then nothing is selected.
     */
    private void selectCurrentTab()
    {
        TabLayout.Tab tab = getTabAt(currentFilterIndex);

        if (tab != null)
        {
            suppressTabSelectEvent = true;
            tab.select();
            suppressTabSelectEvent = false;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Interface PPDocumentPickerFilterManager

    @Override
    public void addActionForControlEvents(Object target, String selectorName, int controlEvents) {
        em.addActionForControlEvents(target, selectorName, controlEvents);
    }

    @Override
    public void addFilter(PPDocumentFilter filter)
    {
        // Don't add a filter with a duplicate displayName
        for (PPDocumentFilter f : filters)
        {
            // The match is an exact equals on displayName. A second filter with the same name is
            // dropped silently, and no reload happens.
            if (f.displayName().equals(filter.displayName()))
            {
                return;
            }
        }

        filters.add(filter);
        // Every add rebuilds all tabs, so adding n filters one at a time creates 1+2+…+n tabs in
        // total.
        reloadData();
    }

    

    @Override
    public PPDocumentFilter currentFilter()
    {
        return isValidFilterIndex(currentFilterIndex) ? filters.get(currentFilterIndex) : null;
    }

    @Override
    public int currentFilterIndex()
    {
        return currentFilterIndex;
    }

    @Override
    public ArrayList<Document> documentsForFilterIndex(int filterIndex)
    {
        if (isValidFilterIndex(filterIndex))
        {
            PPDocumentFilter filter = filters.get(filterIndex);
            // An invalid index gives null here, whereas PPFiltersMenu returns an empty list for
            // the same case.
            return filter.applyToDocuments(PPDocumentManagerFilters.availableDocuments());
        }

        return null;
    }

    @Override
    public int filterIndexForDisplayName(String name)
    {
        for (int i = 0; i < filters.size(); i++)
        {
            // This returns the first match; addFilter rejects duplicate names, so there can be
            // only one.
            if (filters.get(i).displayName().equals(name))
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void removeActionForControlEvents(Object target, String selectorName, int controlEvents) {
        em.removeActionForControlEvents(target, selectorName, controlEvents);
    }

    @Override
    public void reset()
    {
        // The index is cleared before reloadData, so the rebuild reselects no tab.
        currentFilterIndex = -1;
        filters.clear();

        reloadData();
    }

    public void sendActionsForControlEvent(int controlEvent, Object sender) {
        // The sender is passed through unchanged; the plural variant below always sends this
        // control as the sender.
        em.sendActionsForControlEvents(controlEvent, sender);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    @Override
    public void setCurrentFilterIndex(int newCurrentFilterIndex)
    {
        // currentFilterIndex changes here, so currentFilter() already returns the new filter
        // before the tab is visibly selected.
        boolean needToChangeTab = setActiveIndex(newCurrentFilterIndex);

        // Select the tab asynchronously
        if (needToChangeTab)
        {
            // The deferred selectCurrentTab reads currentFilterIndex when it runs, so a later
            // change made before then wins.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "selectCurrentTab", null, 0);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Protected methods

    protected void applyFontToTabs()
    {
        // This assumes child 0 is the tab strip and each of its children is a ViewGroup. The
        // typeface is set on every TextView found directly inside a tab view.
        ViewGroup tabStrip = (ViewGroup)getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++)
        {
            ViewGroup rl = (ViewGroup)tabStrip.getChildAt(i);
            for (int j = 0; j < rl.getChildCount(); j++)
            {
                View view = rl.getChildAt(j);
                if (view instanceof TextView)
                {
                    ((TextView)view).setTypeface(tabFont.typeface);
                }
            }
        }
    }

    protected void initControl()
    {
        if (isInEditMode())
        {
            Application.initialiseInEditModeForView(this);
        }
        
        // 0 is TabLayout's MODE_SCROLLABLE, so tabs keep their natural width and scroll instead of
        // being squeezed to fit.
        setTabMode(0);

        final PPTheme theme = PPTheme.currentTheme();

        final int backgroundColor = theme.colorForKey("Picker.Filters.BackgroundColor");
        setBackgroundColor(backgroundColor);

        final float DPIFactor = ViewUtils.screenDensity();

        // The indicator is 4 dp converted to pixels and truncated, e.g. density 1.5 gives 6 px.
        setSelectedTabIndicatorHeight((int)(4 * DPIFactor));
        setSelectedTabIndicatorColor(theme.colorForKey("Picker.Filters.SelectionBackgroundColor"));

        // When the theme lacks a text-colour key, both normal and selected text fall back to a
        // colour chosen for contrast with the bar background.
        setTabTextColors(
                theme.colorForKey("Picker.Filters.TextColor",
                        PPColorUtils.textColorForBackgroundColor(backgroundColor)),
                theme.colorForKey("Picker.Filters.SelectionTextColor",
                        PPColorUtils.textColorForBackgroundColor(backgroundColor)));

        // Only the typeface of this font is used, in applyFontToTabs.
        tabFont = theme.fontForKey("Picker.Filters.Font", 16);

        addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                if (!suppressTabSelectEvent)
                {
                    // Tabs are added in the same order as filters, so the tab position is the
                    // filter index.
                    final int tabIndex = tab.getPosition();

                    // The clamping result is ignored here because the tab is already selected by
                    // the user.
                    setActiveIndex(tabIndex);

                    sendActionsForControlEvents(2);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }
        });
    }
    protected boolean isValidFilterIndex(int index)
    {
        return index >= 0 && index < filters.size();
    }

    protected void reloadData()
    {
        // Tabs are added with setSelected false, so the rebuild itself selects nothing; the block
        // below restores the selection.
        removeAllTabs();

        // Add tabs
        for (PPDocumentFilter filter : filters)
        {
            addTab(newTab().setText(filter.displayName()), false);
        }

        applyFontToTabs();

        if (isValidFilterIndex(currentFilterIndex))
        {
            TabLayout.Tab tab = getTabAt(currentFilterIndex);

            if (tab != null)
            {
                suppressTabSelectEvent = true;
                tab.select();
                suppressTabSelectEvent = false;
            }
        }
    }

    /**
     * Returns whether a tab needs to be selected. The comparison uses the unclamped value: with 3
     * filters and the current index 1, index 7 is clamped to 2 and returns true. With no filters,
     * index 5 becomes -1 and returns false. A negative index is stored as given and returns false.
     */
    protected boolean setActiveIndex(int index)
    {
        boolean needRefresh = false;

        if (index != currentFilterIndex)
        {
            needRefresh = true;

            // Range safety
            if (index >= filters.size())
            {
                index = filters.size() - 1;
            }

            // Set the active filter
            currentFilterIndex = index;

            // If the index has been reset, don't need to refresh
            if (currentFilterIndex < 0)
            {
                needRefresh = false;
            }
        }

        return needRefresh;
    }


}
