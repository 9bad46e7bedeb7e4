/*
 * Runs the app's tracking paths end to end. Events queued by Analytics are run through its intent
 * service and checked among the measurement library's recorded hits. An install-referrer broadcast
 * must end up in stored preferences and in the tracker's page views. A crash file left from an
 * earlier run must make the crash helper show a dialog. Only the started services aimed at
 * Analytics are executed, synchronously, so the hit list is complete before it is asserted.
 */
package uk.co.priraro.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.AdX.tag.AdXConnect;
import com.adobe.adms.measurement.ADMS_Measurement;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import uk.co.priraro.AppHost;
import uk.co.priraro.util.MMHockeyAppHelper;
import uk.co.priraro.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsTest {

    @Test
    public void eventsReachOmnitureAndAdxReferralsAreKeptAndCrashesOffered() throws Exception {
        Application application = AppHost.start();
        // the start sends its event; a screen starts the session; the audio download reports
        Analytics.track().startSession(application);
        Analytics.track().eventAudioDownloaded(application, "20241207");
        // getNextStartedService hands back each recorded start in order; building the intent
        // service and calling handleIntent runs its work on this thread, since a started service
        // is only recorded here.
        for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; )
            if (Analytics.class.getName().equals(next.getComponent().getClassName()))
                Robolectric.buildIntentService(Analytics.class, next).create().handleIntent();

        List<String> hits = ADMS_Measurement.sharedInstance().hits;
        // the start configured the measurement, the session is open when the download is reported
        assertEquals(hits.toString(), 1, hits.size());
        // The single hit must carry the event, the issue date passed above and the in-session
        // flag, which ties the event to the session opened just before it.
        assertTrue(hits.get(0), hits.get(0).startsWith("rsid=test-rsid server=omniture.example.com events=event69")
                && hits.get(0).contains("IssueDate=20241207") && hits.get(0).contains("inSession=true"));
        // Any recorded event mentioning Launch passes; neither the order nor the count of events
        // is checked.
        assertTrue(AdXConnect.events.toString(), AdXConnect.events.stream().anyMatch(e -> e.contains("Launch")));

        // the store's install referrer is kept for the tracking of the campaign
        application.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setClass(application, ReferralReceiver.class)
                .putExtra("referrer", "utm_campaign=spring&utm_medium=cpc"));
        // The receiver runs on the main looper, so idling it is needed before the preferences can
        // be read.
        ShadowLooper.idleMainLooper();
        assertEquals("spring", PreferenceUtil.getReferralCampaign(application));
        assertEquals("cpc", PreferenceUtil.getReferralMedium(application));
        // Only the end of the dispatched page views' string form is checked, so the referral view
        // must be the last one dispatched.
        assertTrue(GoogleAnalyticsTracker.getInstance().getDispatchedPageViews().toString().endsWith(" Referral]"));

        // a crash kept from the last run: the library's crash check asks whether to send it
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        // The trace goes into the activity's files directory, where the crash check looks; its
        // header gives the package and version before the exception line.
        Files.write(new File(library.getFilesDir(), "last.stacktrace").toPath(),
                "Package: uk.co.priraro\nVersion: 1\n\njava.lang.IllegalStateException: x\n".getBytes());
        new MMHockeyAppHelper(library).checkForCrashes();
        // The loop allows for crash-check work done off the main thread: up to 50 rounds of 20 ms,
        // about one second, idling the main looper each time so a posted dialog can appear.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
