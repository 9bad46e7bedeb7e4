package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.utils.PreferenceUtils;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SubscriptionModelTest {

    @Test
    public void regionModelGivesTheStoreItsSubscriptionsAndAStoredPurchaseIsClaimedForTheSignedInUser() throws Exception {
        AppHost.start();
        ContentServer server = AccountStandIn.start();
        try {
            // not installed from the Play Store: the offer restricted to it is passed over for the defaults
            SubsManager.init("Local UK");
            KGMultipleStoreSubscriptionAuthorisation store = PPPurchasesManager.sharedManager().appStoreSubsAuth;
            AccountStandIn.await(() -> ((GoogleAuthorisation) store.googleAuthorisation).isSubscriptionProduct("subs.uk.monthly"));
            GoogleAuthorisation google = (GoogleAuthorisation) store.googleAuthorisation;
            assertFalse(google.isSubscriptionProduct("subs.uk.offer"));
            assertFalse(SubsManager.hasQSSSubscription());

            // a purchase the store recorded, kept by the app until a signed-in user claims it
            String purchase = "{\"orderId\":\"GPA.7\",\"productId\":\"subs.uk.monthly\",\"purchaseToken\":\"tok-7\",\"purchaseState\":0}";
            BillingClient.TestStore.addPurchase(BillingClient.SkuType.SUBS, purchase, "signed-by-store");
            PreferenceUtils.setString(SubsManager.PREF_SUBS_PAYLOAD, purchase);
            AccountStandIn.register("dee@example.org", "secret4");
            assertFalse(AuthManager.get().isSubscriber());
            AccountStandIn.logIn("dee@example.org", "secret4");
            AccountStandIn.await(() -> AuthManager.get().isSubscriber());
            assertTrue(PreferenceUtils.getBoolean(SubsManager.PREF_SUBS_PAYLOAD_SENT, false));
        } finally {
            server.stop();
        }
    }
}
