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
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");

        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://settings"));
        assertEquals(SettingsViewController.class, ReaderHost.showNext().getClass());
        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://search"));
        Activity search = ReaderHost.showNext();
        assertEquals(GlobalSearchViewController.class, search.getClass());
        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://storefront"));
        assertEquals(DocumentPickerViewController.class, ReaderHost.showNext().getClass());

        // an unknown host is not routed; the page bridge has no command of that name either
        assertFalse(((AppDelegate) com.altero.pugpig.app.Application.delegate()).routeInternalAppURL(new URL("pugpig://nosuchcommand")));
        reader.documentDidExecuteCommand(reader.pageControl().innerPagedDocControlEx(), new URL("pugpig://nosuchcommand"));
        ReaderHost.idle(5);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
