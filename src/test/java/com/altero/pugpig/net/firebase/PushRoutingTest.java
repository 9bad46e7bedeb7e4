/*
 * Follows a Firebase data message from arrival to its issue being downloaded and its notification
 * being tapped. The message is handed straight to the messaging service, and the test checks the
 * shown notification's intent. It then runs by hand the AppService and DownloadService work that
 * JobScheduler would run, and waits for the issue's state. Finally it starts the screen the tap
 * names.
 */
package com.altero.pugpig.net.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DownloadService;
import com.altero.pugpig.products.EconomistStartViewController;
import com.altero.pugpig.util.Log;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushRoutingTest {

    @Test
    public void messageDownloadsTheNewIssueAndItsNotificationOpensTheStart() throws Exception {
        // Echoes the app log so ShadowLog holds the startAppService line checked below.
        Log.echoToSystemLogs(true);
        Application app = AppHost.start();
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        try {
            ((AppDelegate) com.altero.pugpig.app.Application.delegate()).setActiveEndpoint(server.baseURL() + "push/opds.xml");
            // These are raw message fields as RemoteMessage reads them: data flags beside a deep
            // link and a notification body.
            Bundle message = new Bundle();
            message.putString("content_available", "1");
            message.putString("deeplinkURL", "pugpig://storefront");
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.body", "A new issue");
            Robolectric.setupService(FirebaseMessagingServiceImpl.class).onMessageReceived(new RemoteMessage(message));

            // The message's notification is posted under id 0.
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(EconomistStartViewController.class.getName(), tap.getComponent().getClassName());
            assertEquals("pugpig://storefront", tap.getStringExtra("deeplinkURL"));
            assertTrue(tap.getBooleanExtra("notification_clicked", false));

            // the download is queued as AppService's job, which queues DownloadService's; the system runs each
            JobScheduler jobs = app.getSystemService(JobScheduler.class);
            // AppService's job is id 101; DownloadService's job, checked later, is id 102.
            assertNotNull(jobs.getPendingJob(101));
            assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("PPAppUtils: startAppService: pugpig://download?&triggered_by_push")));
            Intent work = new Intent().setData(Uri.parse("pugpig://download?&triggered_by_push"));
            // onHandleWork is called by reflection with the same URI the log reported; running it
            // queues DownloadService's job 102.
            ReflectionHelpers.callInstanceMethod(Robolectric.setupService(AppService.class), "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work));
            ShadowLooper.idleMainLooper();
            assertNotNull(jobs.getPendingJob(102));
            DownloadService download = Robolectric.setupService(DownloadService.class);
            // The download runs on its own thread so this thread can keep idling the main looper
            // every 20 ms, until the work ends or 20 s pass.
            Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(download, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work)));
            worker.start();
            long end = System.currentTimeMillis() + 20000;
            while (worker.isAlive() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // Whether the loop finished or timed out, the issue must have reached state 5.
            assertEquals(5, DocumentManager.sharedManager().documentWithUuid("issue.2026-12-12").state());

            // the tap opens the start screen, which follows the message's deep link (the storefront)
            Robolectric.buildActivity(EconomistStartViewController.class, tap).setup();
            ShadowLooper.idleMainLooper();
            assertEquals(DocumentPickerViewController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
