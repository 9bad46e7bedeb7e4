package uk.co.priraro.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;

import uk.co.priraro.AppHost;
import uk.co.priraro.service.AutoDownloadService;
import uk.co.priraro.util.UATagUtils;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushRoutingTest {

    @Test
    public void aPushStartsTheAutoDownloadWithItsAlertAndTheTagsDescribeTheUser() throws Exception {
        Application application = AppHost.start();
        for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; )
            if (UATagUtils.class.getName().equals(next.getComponent().getClassName()))
                Robolectric.buildIntentService(UATagUtils.class, next).create().handleIntent();
        Set<String> tags = PushManager.shared().getTags();
        assertTrue(tags.toString(), tags.contains("Free_User") && tags.contains("LoggedIn_No")
                && tags.stream().anyMatch(tag -> tag.startsWith("Region_")));

        // other broadcasts of the push service start nothing
        application.sendBroadcast(new Intent("com.urbanairship.push.REGISTRATION_FINISHED").setClass(application, EditionPushReceiver.class));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(application).getNextStartedService());

        // new-issue notifications are on by default, so the push service is on and a push gets through
        assertTrue(PushManager.shared().deliverPush("The new issue is out"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(AutoDownloadService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("PushAutoDownload", false));
        assertEquals("The new issue is out", started.getStringExtra("PushAlertText"));
    }
}
