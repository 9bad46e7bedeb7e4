package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.utils.PreferenceUtils;

import java.time.Duration;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SubscriptionModelTest {

    @Test
    public void theStartLoadsTheRegionsModelAndTheStoresSubscriptionIsClaimedForTheUserWhoSignsIn() throws Exception {
        Application application = AppHost.start();
        ContentServer server = AccountStandIn.start();
        try {
            // a subscription the store recorded for this device
            String purchase = "{\"orderId\":\"GPA.7\",\"productId\":\"subs.uk.monthly\",\"purchaseToken\":\"tok-7\",\"purchaseState\":0}";
            BillingClient.TestStore.addPurchase(BillingClient.SkuType.SUBS, purchase, "signed-by-store");
            // the splash sets up the feed named "UK": the region's model gives the store its subscriptions;
            // not installed from the Play Store, the offer restricted to it is passed over for the defaults
            Robolectric.buildActivity(StartViewController.class, new Intent(application, StartViewController.class)).setup();
            KGMultipleStoreSubscriptionAuthorisation store = PPPurchasesManager.sharedManager().appStoreSubsAuth;
            AccountStandIn.await(() -> ((GoogleAuthorisation) store.googleAuthorisation).isSubscriptionProduct("subs.uk.monthly"));
            assertFalse(((GoogleAuthorisation) store.googleAuthorisation).isSubscriptionProduct("subs.uk.offer"));
            assertFalse(SubsManager.hasQSSSubscription());
            // the new region's Firebase properties and topics follow 3 s later, on the app's own Firebase project
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            // the store's purchase reaches the reconciliation server and is claimed once a user signs in
            AccountStandIn.await(() -> PreferenceUtils.getBoolean(SubsManager.PREF_SUBS_PAYLOAD_SENT, false));
            AccountStandIn.register("dee@example.org", "secret4");
            assertFalse(AuthManager.get().isSubscriber());
            AccountStandIn.logIn("dee@example.org", "secret4");
            AccountStandIn.await(() -> AuthManager.get().isSubscriber());
        } finally {
            server.stop();
        }
    }
}
