/*
 * Checks that a paid issue opens only after the billing test store reports a purchase and the
 * server verifies its receipt. A first attempt with no queued purchase must fail and leave the
 * issue locked.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StorePurchaseTest {

    @Rule
    public final AccountStandIn.Running running = new AccountStandIn.Running();
    private Document paid;

    @Before
    public void start() throws Exception {
        paid = AccountStandIn.paidIssueOnSale(running.application);
    }

    @Test
    public void aPaidIssueStaysLockedUntilTheStoreSellsItAndTheServerVerifiesTheReceipt() throws Exception {
        assertTrue(paid.requiresAuthorisation());
        assertFalse(paid.isPurchased());
        // the store has no purchase for it: the user leaves the store's flow, the issue stays locked
        assertFalse(authorise());
        assertFalse(paid.isPurchased());

        // Queues one purchase carrying the store's signature for the next authorisation to pick
        // up; its product comes from formatting AccountStandIn.PURCHASE with 0.
        BillingClient.TestStore.queuePurchase(String.format(AccountStandIn.PURCHASE, 0), "signed-by-store");
        assertTrue(authorise());
        assertTrue(paid.isPurchased());
        assertEquals("issue.2026-12-19", paid.productIdForAuthoriser(PPPurchasesManager.sharedManager().appStoreSingleAuth));
    }

    /**
     * Collects the single callback outcome, blocks until it arrives, and returns the first value
     * reported.
     */
    private boolean authorise() throws InterruptedException {
        List<Boolean> result = new ArrayList<>();
        paid.authoriseWithClass(null, result::add);
        AccountStandIn.await(() -> !result.isEmpty());
        return result.get(0);
    }
}
