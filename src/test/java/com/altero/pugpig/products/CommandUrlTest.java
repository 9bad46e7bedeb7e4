/*
 * Feeds command URLs to an open issue's reader as a page link would, and checks the screen each
 * one opens. Settings opens first, then search, whose single hit opens its issue at page 1, then
 * the storefront. An unknown host is neither routed by the app delegate nor handled by the page
 * bridge, so no screen starts.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommandUrlTest {

    @Test
    public void pageLinksToCommandUrlsOpenTheirScreensAndAnUnknownHostDoesNothing() throws Exception {
        // Opens issue.reader from the reader feed and returns its controller; its page control is
        // the source each command is sent from.
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        ReaderHost.list("reader/opds.xml"); // a refresh tells the running app which issues the feed has

        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://settings"));
        // Each command's screen is taken as the next started activity and checked by class.
        assertEquals(SettingsViewController.class, ReaderHost.showNext().getClass());
        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://search"));
        Activity search = ReaderHost.showNext();
        assertEquals(GlobalSearchViewController.class, search.getClass());
        // it searches the downloaded issues of the feed; a hit opens its issue at that page
        android.widget.EditText field = TableOfContentsTest.find(search.getWindow().getDecorView(), android.widget.EditText.class);
        field.setText("again");
        // Submitting with the search action runs the search; the results list is checked only
        // after the idle below.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        android.widget.ListView results = TableOfContentsTest.find(search.getWindow().getDecorView(), android.widget.ListView.class);
        ReaderHost.idle(100);
        assertEquals(1, results.getAdapter().getCount());
        // The hit's row text sits in the first child view of the row.
        assertEquals("26 December 2026 — Briefing", ((android.widget.TextView) ((android.view.ViewGroup) results.getAdapter().getView(0, null, results)).getChildAt(0)).getText().toString());
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        DocumentViewController opened = (DocumentViewController) ReaderHost.showNext();
        // Page 1 is the page that holds the hit.
        assertEquals(1, opened.pageControl().pageNumber());
        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://storefront"));
        assertEquals(DocumentPickerViewController.class, ReaderHost.showNext().getClass());

        // an unknown host is not routed; the page bridge has no command of that name either
        assertFalse(((AppDelegate) com.altero.pugpig.app.Application.delegate()).routeInternalAppURL(new URL("pugpig://nosuchcommand")));
        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://nosuchcommand"));
        ReaderHost.idle(5);
        // No activity was started, so neither the delegate nor the bridge acted on the unknown
        // command.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
