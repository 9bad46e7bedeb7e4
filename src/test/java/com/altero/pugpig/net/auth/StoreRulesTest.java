package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreRulesTest {

    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"issue.2026-12-19\",\"purchaseToken\":\"tok-1\",\"purchaseState\":%d,\"acknowledged\":false}";

    private ContentServer server;
    private Document paid;

    @Before
    public void start() throws Exception {
        Application application = AppHost.start();
        server = AccountStandIn.start();
        BillingClient.TestStore.addProduct("{\"productId\":\"issue.2026-12-19\",\"type\":\"inapp\",\"price\":\"£2.99\",\"price_amount_micros\":2990000,\"price_currency_code\":\"GBP\"}");
        Intent splash = new Intent(application, StartViewController.class);
        Robolectric.buildActivity(StartViewController.class, splash).setup();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(DocumentPickerViewController.class, shadowOf(application).getNextStartedActivity()).setup();
        AccountStandIn.await(() -> (paid = DocumentManager.sharedManager().documentWithUuid("issue.2026-12-19")) != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void neitherAnUnverifiedStorePurchaseNorTheTestStoreOutsideDevelopmentModeGrantsAccess() throws Exception {
        server.stop();
        BillingClient.TestStore.queuePurchase(String.format(PURCHASE, 0), "signed-by-store");
        assertFalse(authorise());
        // the store sold it, but no server verified the receipt
        assertNotNull(BillingClient.TestStore.recorded("tok-1", "signed-by-store"));
        assertFalse(paid.isPurchased());
        server = AccountStandIn.start();

        // the test store (dialog purchases) is refused outside development mode
        Dictionary testStore = new Dictionary();
        testStore.setObject("teststore", "Store");
        testStore.setObject("issue.", "SKU Prefix");
        ArrayList<Object> providers = new ArrayList<>();
        providers.add(testStore);
        new UserDefaults().setObject(PPJSONSerialization.serialize(providers), "KGActiveAuthProviderList");
        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        PPPurchasesManager.sharedManager().setup();
        assertFalse(PPPurchasesManager.sharedManager().hasStoreSupport());
        assertFalse(paid.isPurchased());
    }

    private boolean authorise() throws InterruptedException {
        List<Boolean> result = new ArrayList<>();
        paid.authoriseWithClass(null, result::add);
        AccountStandIn.await(() -> !result.isEmpty());
        return result.get(0);
    }
}
