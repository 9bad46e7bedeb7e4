/*
 * Checks that KGAnalyticsManager passes each event to every provider it holds. The Google
 * Analytics provider comes from the shipped config, and two more are added by class name through
 * KGAnalyticsHelper. A search event and a subscription purchase are then tracked. The test reads
 * what each provider recorded from the log, the tracker's hits, and the Answers and Tune event
 * lists.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Log;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.analytics.Tracker;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsFanOutTest {

    @Test
    public void providersNamedInTheConfigHearEveryEvent() throws Exception {
        // Echoing to the system log lets ShadowLog capture the KGLogAnalytics line that is checked
        // at the end.
        Log.echoToSystemLogs(true);
        AppHost.start();
        KGAnalyticsManager manager = KGAnalyticsManager.sharedInstance();
        // ECOGoogleAnalytics is named in the shipped Config.plist; KGLogAnalytics is always there
        KGAnalytics google = ECOGoogleAnalytics.sharedInstance;
        manager.addAnalytics(KGAnalyticsHelper.customAnalyticsClass("AnswersAnalytics", new Dictionary()));
        manager.addAnalytics(KGAnalyticsHelper.customAnalyticsClass("KGTuneAnalytics", new Dictionary()));
        // a name no class answers to gives no provider
        assertNull(KGAnalyticsHelper.customAnalyticsClass("NoSuchAnalytics", new Dictionary()));

        manager.trackSearchOpened();
        manager.trackSubscriptionPurchase("sub.monthly", "GBP", 4.99, "T-42", "Google Play");
        long end = System.currentTimeMillis() + 5000;
        // The Tune event may arrive after the call returns, so the test polls for up to 5 seconds,
        // running the main looper every 20 ms.
        while (Tune.getInstance().getMeasuredEvents().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // Exactly one such line shows that the search event reached the log provider once, not
        // twice.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("KGLogAnalytics: EVENT: Search Opened")).count());
        // The provider's private _tracker is read by reflection. The purchase is taken as the last
        // hit, where &ti is the transaction id and &cu the currency.
        List<Map<String, String>> hits = ReflectionHelpers.<Tracker>getField(google, "_tracker").getHits();
        Map<String, String> purchase = hits.get(hits.size() - 1);
        assertEquals("T-42", purchase.get("&ti"));
        assertEquals("GBP", purchase.get("&cu"));
        assertEquals("purchase", Answers.getInstance().getLoggedEvents().get(0).getName());
        assertEquals("GBP", Tune.getInstance().getMeasuredEvents().get(0).currencyCode);
    }
}
