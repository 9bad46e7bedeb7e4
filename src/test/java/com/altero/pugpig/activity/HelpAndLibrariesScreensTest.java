/*
 * Robolectric tests that build the help and external-libraries screens and check them against
 * their own sources. The help tab count is checked against HELP_SECTIONS, and the library list
 * length against the Library tags in the bundled XML resource.
 */
package com.altero.pugpig.activity;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HelpAndLibrariesScreensTest {

    @Test
    public void helpShowsItsThreeTabs() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.pager);
        TabLayout tabs = help.findViewById(R.id.tab_layout);
        // The pager adapter and the tab strip must both match the constant, and the FAQ text must
        // sit at the LAYOUT_FAQ index.
        assertEquals(HelpActivity.HELP_SECTIONS, pager.getAdapter().getCount());
        assertEquals(HelpActivity.HELP_SECTIONS, tabs.getTabCount());
        assertEquals(help.getString(R.string.tab_faq), tabs.getTabAt(HelpActivity.LAYOUT_FAQ).getText().toString());
    }

    @Test
    public void externalLibrariesListsEveryLibraryOfTheXml() throws Exception {
        ExternalLibraryActivity screen = Robolectric.setupActivity(ExternalLibraryActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        int libraries = 0;
        android.content.res.XmlResourceParser xml = screen.getResources().getXml(R.xml.external_libaries);
        // Counts the start tags named Library with the pull parser, so the expected size follows
        // the XML rather than a fixed number.
        for (int e = xml.getEventType(); e != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; e = xml.next())
            if (e == org.xmlpull.v1.XmlPullParser.START_TAG && xml.getName().equals("Library")) libraries++;
        assertEquals(libraries, list.getAdapter().getItemCount());
    }
}
