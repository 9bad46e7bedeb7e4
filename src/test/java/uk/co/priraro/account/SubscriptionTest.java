/*
 * Checks that no purchase path opens access unless the billing stub returns something the app can
 * verify. The Library's subscription flow is run against the InAppBillingService stub, first with
 * nothing for sale and then with a purchase whose signature the app's key does not verify. Last,
 * it tries a single-issue purchase of an inserted issue. OldApi.run follows each step so queued
 * work finishes before the toast, subscriber state, stored payload and server authorisation are
 * checked. The stub is cleared in finally so a purchase set here does not carry into other tests.
 */
package uk.co.priraro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.dialog.SubscriptionOptionsDialog;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SubscriptionTest {

    @Test
    public void subscribingOrBuyingWithNothingVerifiedLeavesAccessClosed() throws Exception {
        Application app = AppHost.start();
        ContentServer server = OldApi.start(app, new File("src/test/resources/content"));
        try {
            SubscriberManager manager = (SubscriberManager) app;
            PreferenceUtil.setRegion(app, Region.UK);
            shadowOf(app).clearStartedServices();
            manager.refresh();
            Library library = Robolectric.buildActivity(Library.class, Library.createIntent()).setup().get();
            OldApi.run(app);
            // The flows below depend on billing being reported as supported once the refresh and
            // the Library's setup have run.
            assertTrue(manager.isBillingSupported());

            library.startSubscriptionFlow("20260101");
            OldApi.run(app);
            // The options dialog is found by its fragment tag. Its list must hold two options, and
            // a click on the first starts a purchase the empty stub cannot fulfil, so the generic
            // failure toast is expected.
            SubscriptionOptionsDialog options = (SubscriptionOptionsDialog) library.getFragmentManager().findFragmentByTag("options for subscription");
            ListView list = (ListView) options.getView().findViewById(R.id.list_subsciption_options);
            assertEquals(2, list.getAdapter().getCount());
            list.performItemClick(list.getChildAt(0), 0, 0);
            OldApi.run(app);
            String failed = app.getString(R.string.billing_purchase_failed_message);
            assertEquals(failed, ShadowToast.getTextOfLatestToast());

            // the store now sells it, but its signature is not one the app's licence key verifies
            InAppBillingService.setPurchase("subs", "{\"orderId\":\"GPA.1\",\"productId\":\"uk.co.priraro.sub.monthly\","
                    + "\"purchaseToken\":\"t1\",\"developerPayload\":\"uk.co.priraro.editionpurchased\"}", "c2lnbmF0dXJl");
            // Resetting the toast record stops the next check from passing on the toast left by
            // the first attempt.
            ShadowToast.reset();
            library.startSubscriptionFlow("20260101");
            OldApi.run(app);
            ((ListView) ((SubscriptionOptionsDialog) library.getFragmentManager().findFragmentByTag("options for subscription"))
                    .getView().findViewById(R.id.list_subsciption_options)).performItemClick(null, 0, 0);
            // The failure toast appears again because the sold purchase's signature does not
            // verify, so nothing is saved: there is no subscriber flag and no stored subscription
            // payload.
            OldApi.run(app);
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertFalse(manager.isSubscriber());
            assertNull(PreferenceUtil.getGoogleSubscriptionPayLoad(app));
            // The server's authorised endpoint is asked about the stub's order id with this app's
            // token, and its literal "false" shows that the order was never registered there.
            assertEquals("false", OldApi.post(server, "authorized", "token=GPA.1&app_token=" + PreferenceUtil.getToken(app)));

            ContentValues issue = new ContentValues();
            issue.put("publication_date", 20260103);
            issue.put("year", 2026);
            // The product id is what buySingleIssue asks the store for, and the row id from this
            // insert is what the Library is given.
            issue.put("product_id", "com.priraro.android.20260103");
            long issueId = ContentUris.parseId(app.getContentResolver().insert(Economist.Issue.URI, issue));
            ShadowToast.reset();
            library.buySingleIssue(issueId);
            OldApi.run(app);
            // The stub sells no single issue, so this flow fails with the same toast and the
            // issue's date stays without access.
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertFalse(manager.hasAccessToIssueDate("20260103"));
        } finally {
            server.stop();
            InAppBillingService.clear();
        }
    }
}
