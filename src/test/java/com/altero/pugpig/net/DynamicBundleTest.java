/*
 * Follows the remote config bundle across one app start, a return to the foreground and a
 * simulated second start. The server that AccountStandIn starts supplies the properties and the
 * bundle. The test polls until the bundle's strings.xml is installed, then drives the splash and
 * storefront activities with Robolectric. It checks that an overridden string and the update alert
 * appear. It then clears the string overrides and, by reflection, the initialised flags of the
 * init provider and the app delegate, so setting up the provider again behaves like a new process
 * over the same files.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.altero.pugpig.app.PugpigProductsInitProvider;
import com.altero.pugpig.net.auth.AccountStandIn;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DynamicBundleTest {

    @Test
    public void theStartFetchesTheRemoteConfigWhichTheAppTakesBackInTheForegroundAndAtItsNextStartAndItsMinimumVersionAsksForAnUpdate() throws Exception {
        // AccountStandIn.start binds the fixed port and retries while another test holds it. It
        // runs before AppHost.start so the fetch made at start finds a server.
        ContentServer server = AccountStandIn.start();
        try {
            // the app's start fetches the properties and the config bundle from its settings' domain (the stand-in)
            Application application = AppHost.start();
            File bundle = new File(application.getFilesDir(), "PPAppBundles/Bundles/1/res/values/strings.xml");
            // Each round runs the main looper for 10 ms of its clock and sleeps 10 ms of real
            // time, so 300 rounds give about 3 seconds. If the file never lands, the assertion
            // after the loop fails.
            for (int i = 0; i < 300 && !bundle.isFile(); i++)
                idle();
            assertTrue(bundle.isFile());
            // The properties fetched at start store a minimum supported version of 2, which the
            // update alert later depends on.
            assertEquals("2", new UserDefaults().stringForKey("PPMinSupportedVersion"));

            // the splash picks the feed and opens the storefront; the user leaves the app and comes back
            ActivityController<StartViewController> splash = Robolectric.buildActivity(StartViewController.class, new Intent(application, StartViewController.class)).setup();
            // Runs the splash's posted work so that it has already started the storefront before
            // getNextStartedActivity is read.
            ShadowLooper.idleMainLooper();
            ActivityController<DocumentPickerViewController> storefront = Robolectric.buildActivity(DocumentPickerViewController.class, shadowOf(application).getNextStartedActivity()).setup();
            splash.pause().stop();
            storefront.pause().stop();
            // Stopping both activities and then restarting the storefront stands for leaving and
            // returning. The header string must still carry the remote override afterwards.
            storefront.start().resume();
            assertEquals("Contents (remote config 1)", PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));

            // the app (version 1.0) is below the minimum: the storefront asks to be updated
            for (int i = 0; i < 300 && ShadowAlertDialog.getLatestDialog() == null; i++)
                idle();
            assertEquals(PPStringUtils.get(R.string.pugpig_application_update_alert_title),
                    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

            // the app's next start over the same data: a new process has no string overrides and
            // runs the init provider's set-up again, which takes the installed bundle at once
            storefront.pause().stop().destroy();
            splash.destroy();
            while (shadowOf(application).getNextStartedActivity() != null) ;
            StringUtils.localizedOverrides = null;
            // The init provider's flag is static, hence the null owner. The delegate's flag
            // belongs to the instance that Application.delegate() returns.
            resetFlag(PugpigProductsInitProvider.class, null);
            resetFlag(AppDelegate.class, com.altero.pugpig.app.Application.delegate());
            Robolectric.setupContentProvider(PugpigProductsInitProvider.class);
            assertEquals("Contents (remote config 1)", PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
            Robolectric.buildActivity(StartViewController.class, new Intent(application, StartViewController.class)).setup();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(application).getNextStartedActivity();
            // Comparing the class name confirms that the second splash again starts the storefront
            // activity.
            assertEquals(DocumentPickerViewController.class.getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(DocumentPickerViewController.class, next).setup();
        } finally {
            server.stop();
        }
    }

    /**
     * Sets the private boolean field named initialised to false on owner, or on the class itself
     * when owner is null. It throws if the type declares no such field.
     */
    private static void resetFlag(Class<?> type, Object owner) throws Exception {
        Field initialised = type.getDeclaredField("initialised");
        initialised.setAccessible(true);
        initialised.setBoolean(owner, false);
    }

    /**
     * Advances the main looper's clock by 10 ms and runs what falls due, then sleeps 10 ms of real
     * time so work on other threads can progress.
     */
    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }
}
