/*
 * Drives the app from a settings deep link to the general settings screen and checks that three of
 * its controls change app state. AppHost.start brings up the application, and the delegate turns
 * the link into a start of the start screen. Each started screen is then built with its intent so
 * that it starts the next, and next() pulls the wanted intent from the record of started
 * activities. The night mode switch is checked through PugpigProducts, the text size control
 * through the stored "fontSize" default, and the mobile download switch through the delegate.
 */
package com.altero.pugpig.products.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.util.UserDefaults;

import uk.co.priraro.AppHost;
import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    @Test
    public void settingsLinkOpensGeneralSettingsWhoseNightModeTextSizeAndDownloadSwitchesTakeEffect() throws Exception {
        Application application = AppHost.start();
        // The link carries the localized general-settings title, URI-encoded so that spaces and
        // other characters survive the query string; the "settings_general" item id checked below
        // shows which item it selected.
        String general = application.getString(R.string.pugpig_title_settings_general);
        ((AppDelegate) com.altero.pugpig.app.Application.delegate()).handleDeepLink(Uri.parse("pugpig://settings?title=" + Uri.encode(general)));
        // Building the start screen and then idling the main looper lets work it posted run, so
        // its start of the settings screen is recorded before next() reads the record.
        Robolectric.buildActivity(StartViewController.class, shadowOf(application).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        Intent settings = next(application, SettingsViewController.class);
        Robolectric.buildActivity(SettingsViewController.class, settings).setup();
        Intent detail = next(application, DetailViewController.class);
        assertEquals("settings_general", detail.getStringExtra("item_id"));
        DetailViewController screen = Robolectric.buildActivity(DetailViewController.class, detail).setup().get();

        Switch night = screen.findViewById(R.id.nightmodeSwitch);
        // Night mode must start off, so the single click below is expected to turn it on.
        assertFalse(night.isChecked());
        night.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PugpigProducts.contentNightMode());

        PPSegmentedControl size = screen.findViewById(R.id.text_resize);
        size.setSelectedItem(2);
        // the app applies one page change per half second
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A delta of zero means the stored size must be exactly 2.0 after index 2 is chosen.
        assertEquals(2.0f, new UserDefaults().floatForKey("fontSize"), 0f);

        // the config's push provider offers automatic downloads
        Switch mobile = screen.findViewById(R.id.allowMobileDownloadsSwitch);
        assertEquals(android.view.View.VISIBLE, mobile.getVisibility());
        // The flag is read before the click, so the check holds whatever its default is: the click
        // must give its negation.
        boolean before = ((AppDelegate) com.altero.pugpig.app.Application.delegate()).allowMobileAutomaticDownloads();
        mobile.performClick();
        assertEquals(!before, ((AppDelegate) com.altero.pugpig.app.Application.delegate()).allowMobileAutomaticDownloads());
    }

    /** The screen of the given class that the app started last, passing over others. */
    static Intent next(Application application, Class<?> screen) {
        // Each call removes one intent from the shadow's record, so intents passed over are
        // consumed; when the record runs out, null ends the loop and the error names the class
        // that never started.
        for (Intent next; (next = shadowOf(application).getNextStartedActivity()) != null; )
            if (next.getComponent().getClassName().equals(screen.getName())) return next;
        throw new AssertionError(screen.getName() + " not started");
    }
}
