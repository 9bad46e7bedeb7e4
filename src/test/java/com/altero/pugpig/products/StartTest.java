/*
 * Follows the launch chain one screen at a time. The package's launch intent must target the
 * launcher activity, which starts a plain StartViewController, which in turn starts the document
 * picker. Each activity is built from the intent its predecessor started. The main looper is idled
 * after each setup so that starts posted to it are recorded before getNextStartedActivity reads
 * them.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    @Test
    public void launcherShowsTheSplashWhichHandsOnToTheStorefront() throws Exception {
        Application application = AppHost.start();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(EconomistStartViewController.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(EconomistStartViewController.class, launch).setup();
        // Without this idle, a start posted to the main looper would not yet be recorded, and the
        // next read would return null.
        ShadowLooper.idleMainLooper();
        // the launcher's own class is not kept: the splash is started as a plain StartViewController
        Intent splash = shadowOf(application).getNextStartedActivity();
        assertEquals(StartViewController.class.getName(), splash.getComponent().getClassName());

        Robolectric.buildActivity(StartViewController.class, splash).setup();
        ShadowLooper.idleMainLooper();
        // one configured feed is taken as the endpoint; with the storefront enabled, the picker comes next
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(DocumentPickerViewController.class.getName(), next.getComponent().getClassName());
    }
}
