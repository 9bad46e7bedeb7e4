package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DynamicBundleTest {

    @Test
    public void theRemoteConfigIsFetchedFromTheSetDomainAndItsMinimumVersionAsksForAnUpdate() throws Exception {
        Application application = AppHost.start();
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        try {
            Context settings = withRemoteConfigAt(application, "http", "127.0.0.1:" + server.port());
            ((AppDelegate) com.altero.pugpig.app.Application.delegate()).setActiveEndpoint(server.baseURL() + "opds.xml");
            PPDynamicBundleManager.loadDynamicBundle();
            PPDynamicBundleManager.updateBundle();
            File bundle = new File(application.getFilesDir(), "PPAppBundles/Bundles/1/res/values/strings.xml");
            for (int i = 0; i < 300 && !bundle.isFile(); i++)
                idle();
            assertTrue(bundle.isFile());
            assertEquals("2", new UserDefaults().stringForKey("PPMinSupportedVersion"));

            assertTrue(PPDynamicBundleManager.applyActiveBundle(false));
            assertEquals("Contents (remote config 1)", PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));

            // the app (version 1.0) is below the minimum: back on the storefront it asks to be updated
            Robolectric.buildActivity(DocumentPickerViewController.class, shadowOf(application).getNextStartedActivity()).setup();
            for (int i = 0; i < 150; i++)
                idle();
            assertEquals(PPStringUtils.get(R.string.pugpig_application_update_alert_title),
                    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
            // the app holds its context weakly: this one is kept for the test's length
            Reference.reachabilityFence(settings);
        } finally {
            server.stop();
        }
    }

    /** The app context as the code reads it, with the remote-config scheme and domain settings given. */
    private static Context withRemoteConfigAt(Application application, String scheme, String domain) throws Exception {
        Resources base = application.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                if (id == R.string.pugpig_remote_config_scheme)
                    return scheme;
                return id == R.string.pugpig_remote_config_domain ? domain : super.getString(id);
            }
        };
        Context context = new ContextWrapper(application) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        Field field = com.altero.pugpig.app.Application.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(null, new WeakReference<>(context));
        return context;
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }
}
