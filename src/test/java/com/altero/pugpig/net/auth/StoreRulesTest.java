/*
 * Checks two refusals. A store purchase whose receipt no server verifies leaves the issue locked.
 * A provider list naming only the test store gives no store support outside development mode.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreRulesTest {

    @Rule
    public final AccountStandIn.Running running = new AccountStandIn.Running();
    private Document paid;

    @Before
    public void start() throws Exception {
        paid = AccountStandIn.paidIssueOnSale(running.application);
    }

    @Test
    public void neitherAnUnverifiedStorePurchaseNorTheTestStoreOutsideDevelopmentModeGrantsAccess() throws Exception {
        // With the server down the receipt can't be verified, though the store still records the
        // sale.
        running.server.stop();
        BillingClient.TestStore.queuePurchase(String.format(AccountStandIn.PURCHASE, 0), "signed-by-store");
        assertFalse(authorise());
        // the store sold it, but no server verified the receipt
        assertNotNull(BillingClient.TestStore.recorded("tok-1", "signed-by-store"));
        assertFalse(paid.isPurchased());
        // The fresh server is stored back in the rule, so the rest of the test and the rule both
        // see the running one.
        running.server = AccountStandIn.start();

        // the test store (dialog purchases) is refused outside development mode
        Dictionary testStore = new Dictionary();
        // setObject takes the value first and the key second, so this entry maps Store to
        // teststore.
        testStore.setObject("teststore", "Store");
        testStore.setObject("issue.", "SKU Prefix");
        ArrayList<Object> providers = new ArrayList<>();
        providers.add(testStore);
        // Saved as a JSON list of one provider under KGActiveAuthProviderList, the defaults entry
        // written just before the manager is rebuilt below.
        new UserDefaults().setObject(PPJSONSerialization.serialize(providers), "KGActiveAuthProviderList");
        // Reset comes before setup, so the providers built earlier are dropped before setup runs
        // again.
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
