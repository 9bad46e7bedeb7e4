/*
 * Reads the visible titles of the reader toolbar's menu and runs two of its items. The visible
 * titles must match a fixed list in order, with hidden items left out. Help and Settings are run
 * through click. Each must start the expected activity, which is read as the application's next
 * started activity.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.altero.pugpig.activity.HelpActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ToolbarTest {

    @Test
    public void readerToolbarHasTheThemedIconsAndTheirProvidersFromConfigRunThem() throws Exception {
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        PPToolbar toolbar = reader.findViewById(com.altero.pugpig.products.lib.R.id.documentToolbar);
        Menu menu = toolbar.getMenu();
        List<String> titles = new ArrayList<>();
        // the page's audio icon is hidden on a page without audio
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        // Only visible items are collected, so an item hidden on this page is left out of the
        // joined string.
        assertEquals("[Text size, Search, Save to scrapbook, Share, Night mode, Help, Settings]", titles.toString());

        // Help comes from a provider named in Config.plist, Settings from the built-in icons
        click(menu, "Help");
        assertEquals(HelpActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        click(menu, "Settings");
        // The idle lets the settings start reach the application before it is read.
        ReaderHost.idle(5);
        assertEquals(SettingsViewController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Runs, through performIdentifierAction, every item whose title equals title exactly, and
     * asserts that each one was handled. If no item matches, nothing runs and nothing fails here;
     * the caller's check of the started activity then catches it.
     */
    private static void click(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
    }
}
