/*
 * Opens the table of contents from the reader icon and checks its rows and tap navigation. Each
 * row's first child text is collected, with an empty string for a row whose first child is not a
 * TextView, so such a row shows as a blank entry in the expected list. Tapping row 3 must move the
 * reader to page 1 and close the contents.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TableOfContentsTest {

    @Test
    public void contentsListTheIssueBySectionAndATapGoesToThatPage() throws Exception {
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        assertTrue(reader.handleIconClick("tableofcontents"));
        ReaderHost.frames(reader.getWindow().getDecorView());
        // Frames must run after the icon click before the open state is checked; the panel is
        // shown through the view hierarchy, not at once.
        assertTrue(reader.tableOfContentsIsOpen());

        ListView list = find(reader.findViewById(com.altero.pugpig.products.lib.R.id.tableOfContentsContainer), ListView.class);
        // sections and article titles (an article titled as its section gets no row of its own)
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(row.getChildAt(0) instanceof TextView ? ((TextView) row.getChildAt(0)).getText().toString() : "");
        }
        // The third entry is blank because that row's first child is not a TextView, so it carries
        // no title text.
        assertEquals("[Leaders, Leader, , Briefing]", rows.toString());

        // Row 3, the Briefing row, leads to page 1. The following frames run lets the page change
        // and the panel close before both are checked.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        ReaderHost.frames(reader.getWindow().getDecorView());
        assertEquals(1, reader.pageControl().pageNumber());
        assertFalse(reader.tableOfContentsIsOpen());
    }

    /**
     * Searches depth first and returns the first view, the root included, that is an instance of
     * type, or null if there is none; siblings are searched in child order.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
