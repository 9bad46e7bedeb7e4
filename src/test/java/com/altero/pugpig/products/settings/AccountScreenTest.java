/*
 * Walks the account screens for a signed-in user and then tries a store subscription. The test
 * starts the app and the account server, adds one monthly subscription product to the billing test
 * store, and registers and logs in a user. It then opens the account deep link and builds each
 * screen from the intent its predecessor started, through SettingsTest.next. The
 * existing-subscribers detail must report no subscription. Buying from the in-app purchases popup
 * must leave the user neither a store subscriber nor a subscriber, because the store flow ends
 * without a purchase.
 */
package com.altero.pugpig.products.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import com.altero.pugpig.net.auth.AccountStandIn;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountScreenTest {

    @Test
    public void accountLinkShowsTheSignedInUserAndOffersTheStoreSubscriptionWhichStaysUnpaid() throws Exception {
        Application application = AppHost.start();
        ContentServer server = AccountStandIn.start();
        try {
            BillingClient.TestStore.addProduct("{\"productId\":\"subs.monthly\",\"type\":\"subs\",\"price\":\"£5.00\"}");
            AccountStandIn.register("gil@example.org", "secret6");
            AccountStandIn.logIn("gil@example.org", "secret6");

            ((AppDelegate) com.altero.pugpig.app.Application.delegate()).handleDeepLink(Uri.parse("pugpig://account"));
            // The deep link starts the StartViewController first; building it and idling lets it
            // go on to start the account screen.
            Robolectric.buildActivity(StartViewController.class, shadowOf(application).getNextStartedActivity()).setup();
            ShadowLooper.idleMainLooper();
            AccountViewController account = Robolectric.buildActivity(AccountViewController.class, SettingsTest.next(application, AccountViewController.class)).setup().get();

            // This item id selects the first entry of the existing subscribers section; each
            // selection starts a DetailViewController, which is then built from that started
            // intent.
            account.onItemSelected("account_existing_subscribers:0");
            DetailViewController login = Robolectric.buildActivity(DetailViewController.class, SettingsTest.next(application, DetailViewController.class)).setup().get();
            assertEquals("No subscription for gil@example.org", ((TextView) login.findViewById(R.id.subsCopy)).getText().toString());

            account.onItemSelected("account_inapp_purchases");
            DetailViewController purchases = Robolectric.buildActivity(DetailViewController.class, SettingsTest.next(application, DetailViewController.class)).setup().get();
            // Waits until the purchases manager reports that a subscription can be bought before
            // the buy button is tapped.
            AccountStandIn.await(() -> PPPurchasesManager.sharedManager().canBuySubscription());
            View subscribe = purchases.findViewById(R.id.settings_buy_button);
            subscribe.performClick();
            PopupWindow popup = shadowOf(application).getLatestPopupWindow();
            LinearLayout products = popup.getContentView().findViewById(R.id.products_container);
            // The first product row's button starts the store's purchase flow; the idle lets its
            // result come back before the subscriber checks.
            products.getChildAt(0).findViewById(R.id.product_button).performClick();
            ShadowLooper.idleMainLooper();
            // the store's flow ends without a purchase: no subscription
            assertFalse(PPPurchasesManager.sharedManager().isAppStoreSubscriber());
            assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        } finally {
            // Stopping the server in finally runs even when an assertion or the wait fails.
            server.stop();
        }
    }
}
