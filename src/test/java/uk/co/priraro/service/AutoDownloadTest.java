/*
 * Follows a push message through the app under Robolectric. It covers the push-service tags set at
 * start and the receiver ignoring an unrelated push broadcast. It then runs two auto-downloads:
 * one only posts a notification, the other starts an edition download and schedules the next one.
 * Robolectric only records started services, so the test takes them off the shadow application's
 * queue and runs intent services itself. push does this for one delivery, running
 * AutoDownloadService on a worker thread while the main looper is idled, so the feed downloads it
 * starts can be run and the edition downloads caught. OldTreeHost serves the feeds.
 */
package uk.co.priraro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.TypedBroadcasts;
import uk.co.priraro.receiver.EditionPushReceiver;
import uk.co.priraro.util.UATagUtils;
import uk.co.priraro.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = TypedBroadcasts.class)
public class AutoDownloadTest {

    @Test
    public void aPushRefreshesTheFeedsThenTellsOfOrDownloadsTheNewestIssue() throws Exception {
        // The loop that follows drains every service queued by the start. Only the UATagUtils
        // intents are run; the rest are dropped, so the queue is empty before the broadcast check.
        Application application = AppHost.start();
        // the start tags the reader for the push service
        for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; )
            if (UATagUtils.class.getName().equals(next.getComponent().getClassName()))
                Robolectric.buildIntentService(UATagUtils.class, next).create().handleIntent();
        Set<String> tags = PushManager.shared().getTags();
        assertTrue(tags.toString(), tags.contains("Free_User") && tags.contains("LoggedIn_No")
                && tags.stream().anyMatch(tag -> tag.startsWith("Region_")));
        // other broadcasts of the push service start nothing
        application.sendBroadcast(new Intent("com.urbanairship.push.REGISTRATION_FINISHED").setClass(application, EditionPushReceiver.class));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(application).getNextStartedService());

        // The returned server is kept so it can be stopped after the second push.
        ContentServer server = OldTreeHost.serve(application);
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // An available, connected Wi-Fi network, so the Wi-Fi download preference is the one that
        // counts below.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));

        // automatic downloads off: the push only tells of the new issue
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("text_images_wifi_auto_download", false).putBoolean("text_images_3g_auto_download", false).commit();
        // An empty list means the run started no edition download.
        assertTrue(push(application, "The new issue is out").isEmpty());
        Notification told = shadowOf(notifications).getNotification(666);
        assertEquals("The new issue is out", shadowOf(told).getContentTitle().toString());

        // on Wi-Fi with automatic downloads on: the newest issue of the reader's region is downloaded
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("text_images_wifi_auto_download", true).commit();
        // Clears the first notification, so the null check below shows the second push posted none
        // under the same id.
        notifications.cancelAll();
        List<Intent> downloads = push(application, "Another issue");
        // Stopped before the assertions, so a failing assertion does not leave it serving.
        server.stop();
        assertEquals(1, downloads.size());
        // The expected URI joins the served issue date with the region name the preferences hold.
        assertEquals("content://uk.co.priraro/issue/20261219/" + PreferenceUtil.getRegionName(application), downloads.get(0).getDataString());
        assertTrue(downloads.get(0).getBooleanExtra(EditionDownloadManager.PUSH_DOWNLOAD, false));
        // The alarm check after this needs a trigger more than 23 × 3600 × 1000 = 82,800,000 ms
        // ahead of now, a little under a day to leave slack.
        assertNull(shadowOf(notifications).getNotification(666));
        // and the next automatic download is due in a day
        assertTrue(shadowOf(application.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs()
                > System.currentTimeMillis() + 23 * 3600 * 1000L);
    }

    /**
     * Delivers a push (new-issue notifications are on by default, so the push service is on) and
     * runs the auto-download it starts (on its own thread, as an intent service runs) with the feed
     * downloads it asks for; returns the edition downloads it starts.
     */
    @SuppressWarnings("unchecked")
    private static List<Intent> push(Application application, String alert) throws Exception {
        assertTrue(PushManager.shared().deliverPush(alert));
        ShadowLooper.idleMainLooper();
        // After idling, the receiver's start of AutoDownloadService is the first queued service,
        // carrying the alert text as PushAlertText.
        Intent request = shadowOf(application).getNextStartedService();
        assertEquals(AutoDownloadService.class.getName(), request.getComponent().getClassName());
        assertEquals(alert, request.getStringExtra("PushAlertText"));
        // The service is only created here; onHandleIntent is then called directly on a worker
        // thread, so the test thread stays free to run what the service starts.
        AutoDownloadService service = Robolectric.buildIntentService(AutoDownloadService.class, request).create().get();
        Intent pushed = request;
        Thread worker = new Thread(() -> service.onHandleIntent(pushed));
        worker.start();
        List<Intent> downloads = new ArrayList<>();
        // At most 400 rounds, each advancing the main looper by 100 ms so posted work runs; an
        // empty queue costs a 10 ms real sleep, so an idle run waits at least 4 s before giving
        // up.
        for (int i = 0; i < 400 && worker.isAlive(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(application).getNextStartedService();
            if (next == null) {
                Thread.sleep(10);
            } else if (EditionDownloadManager.class.getName().equals(next.getComponent().getClassName())) {
                downloads.add(next);
            } else {
                // Other services, such as the feed downloads, are run at once on the test thread
                // if they are intent services; any other kind is dropped.
                Class<?> type = Class.forName(next.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type))
                    Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent();
            }
        }
        // Waits at most one more second; if the worker is still alive, the list holds only the
        // downloads seen so far.
        worker.join(1000);
        return downloads;
    }
}
