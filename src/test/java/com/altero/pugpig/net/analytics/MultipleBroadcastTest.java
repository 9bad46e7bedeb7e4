/*
 * Checks that KGMultipleBroadcastReceiver hands an install-referrer broadcast to the other
 * receivers of that action, by reading back the campaign and medium stored from the referrer's
 * query string.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;
import uk.co.priraro.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MultipleBroadcastTest {

    @Test
    public void installReferrerIsPassedToTheOtherReceiversOfTheAction() throws Exception {
        Application app = AppHost.start();
        // The referrer extra is a query string; utm_campaign and utm_medium hold the two values
        // read back below.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_medium=cpc&utm_campaign=winter");
        new KGMultipleBroadcastReceiver().onReceive(app, referrer);
        // the older tree's ReferralReceiver, declared for the same action, stored the campaign
        assertEquals("winter", PreferenceUtil.getReferralCampaign(app));
        assertEquals("cpc", PreferenceUtil.getReferralMedium(app));
    }
}
