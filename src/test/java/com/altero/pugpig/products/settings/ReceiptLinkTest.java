/*
 * Checks that a logged-in user holding a store subscription is offered a way to link it to the
 * account. A purchased monthly subscription is placed in the billing test store, a user is
 * registered and logged in, and the test waits until the purchases manager sees the store
 * subscription. The existing-subscribers detail is then opened directly and its register button
 * tapped. The RegisterReceiptViewController that starts must carry the account server's receipt
 * registration endpoint.
 */
package com.altero.pugpig.products.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.net.auth.AccountStandIn;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReceiptLinkTest {

    @Test
    public void aStoreSubscriberIsOfferedToLinkTheSubscriptionToTheAccount() throws Exception {
        Application application = AppHost.start();
        ContentServer server = AccountStandIn.start();
        try {
            BillingClient.TestStore.addPurchase(BillingClient.SkuType.SUBS, "{\"orderId\":\"GPA.9\",\"productId\":\"subs.monthly\",\"purchaseToken\":\"tok-9\",\"purchaseState\":0}", "signed-by-store");
            AccountStandIn.register("hal@example.org", "secret7");
            AccountStandIn.logIn("hal@example.org", "secret7");
            // The detail screen is built only after the manager reports a store subscription, so
            // the screen is set up for a subscriber.
            AccountStandIn.await(() -> PPPurchasesManager.sharedManager().isAppStoreSubscriber());
            Intent intent = new Intent(application, DetailViewController.class).putExtra("item_id", "account_existing_subscribers:0");
            DetailViewController login = Robolectric.buildActivity(DetailViewController.class, intent).setup().get();
            // "Link subscription" is offered to a store subscriber and opens the receipt page of the account's server
            login.findViewById(R.id.registerButton).performClick();
            Intent receipt = SettingsTest.next(application, RegisterReceiptViewController.class);
            // The endpoint extra is keyed by the controller's class name plus ".EXTRA_ENDPOINT",
            // and must name the receipt registration path on the account server.
            assertEquals("http://127.0.0.1:8089/accounts/subs/economist_subs/register_receipt", receipt.getStringExtra(RegisterReceiptViewController.class.getName() + ".EXTRA_ENDPOINT"));
            // Building the receipt screen from that intent shows it can start with the endpoint it
            // was handed.
            Robolectric.buildActivity(RegisterReceiptViewController.class, receipt).setup();
        } finally {
            // Stopping the server in finally runs even when an assertion or the wait fails.
            server.stop();
        }
    }
}
