/*
 * Checks two ways a link reaches a screen. On a cold start, an http link to the app's own site
 * goes to AppViewController, which hands it to AppService, and the splash then replays it into the
 * storefront. A notification tap goes through AppReceiver on to the search screen. AppService work
 * is run by hand each time, in place of JobScheduler.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.ui.GlobalSearchViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeepLinkTest {

    @Test
    public void linkOnAColdStartAndANotificationTapOpenTheirScreens() throws Exception {
        // Serves the storefront feed for the whole test; the server is stopped in finally.
        ContentServer server = Storefront.start("opds.xml");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the root of the app's own site, resolved by the system to the exported AppViewController
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/")).addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(AppViewController.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            // AppViewController only hands the link on: it finishes straight away and leaves job
            // 101 queued for AppService.
            assertTrue(Robolectric.buildActivity(AppViewController.class, view).setup().get().isFinishing());
            assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(101));
            runAppService(view);
            // no screen was up: the splash opens and replays the link, which opens the storefront
            Activity start = ReaderHost.showNext();
            assertTrue(start instanceof StartViewController);
            Storefront.idle(500);
            Activity picker = ReaderHost.showNext();
            assertTrue(picker instanceof DocumentPickerViewController);

            // a notification's tap goes to AppReceiver with the link, and on to the screen it names
            PPAppUtils.showNotification(7, "Title", "Text", null, Uri.parse("pugpig://search"));
            Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7).contentIntent).getSavedIntent();
            // Delivers the saved tap straight to the receiver, as the system would when the
            // notification is tapped.
            new AppReceiver().onReceive(app, tap);
            runAppService(tap);
            Storefront.idle(200);
            assertEquals(GlobalSearchViewController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /** Runs the queued AppService work, as the system's JobScheduler would. */
    private static void runAppService(Intent work) throws Exception {
        // Only the link's URI is copied into a new intent, so the handler sees the data alone,
        // without the original's action, category or extras. For example, the cold-start view
        // intent arrives without its browsable category.
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(AppService.class), "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().setData(work.getData())));
        // Gives the work's follow-up time to start its screen before the caller checks.
        Storefront.idle(100);
    }
}
