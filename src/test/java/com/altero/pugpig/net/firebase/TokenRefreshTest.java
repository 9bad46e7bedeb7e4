/*
 * Checks that both token-refresh paths clear the saved Region topic so it is sent again for the
 * new token. The two paths are the instance-id service's start command and the messaging service's
 * onNewToken.
 */
package com.altero.pugpig.net.firebase;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.altero.pugpig.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import android.os.Looper;

import java.time.Duration;

import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TokenRefreshTest {

    @Test
    public void aNewTokenForgetsTheTopicsSentForTheOldOne() throws Exception {
        android.app.Application app = AppHost.start();
        // Seeded before each path, so each clearing is checked on its own.
        PreferenceUtils.setFirebaseSubscribedTopic("Region", "Region_uk");
        Robolectric.buildService(FirebaseInstanceIdServiceImpl.class).create().startCommand(0, 1);
        assertNull(PreferenceUtils.getFirebaseSubscribedTopic("Region"));

        PreferenceUtils.setFirebaseSubscribedTopic("Region", "Region_uk");
        Robolectric.setupService(FirebaseMessagingServiceImpl.class).onNewToken("token-2");
        assertNull(PreferenceUtils.getFirebaseSubscribedTopic("Region"));
        // the topics are sent again 3 s later, once Firebase has the token
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
