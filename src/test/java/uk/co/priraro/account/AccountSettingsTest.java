package uk.co.priraro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.urbanairship.push.PushManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.AccountSettingsPref;
import uk.co.priraro.activity.Library;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountSettingsTest {

    @Test
    public void settingsChangeDownloadsPushAndRegionRestoreNothingAndLogOut() throws Exception {
        Application app = AppHost.start();
        ContentServer server = OldApi.start(app, new File("src/test/resources/content"));
        try {
            SubscriberManager manager = (SubscriberManager) app;
            // Starting at UK makes the later choice of NA a real change.
            PreferenceUtil.setRegion(app, Region.UK);
            PreferenceUtil.saveEmail(app, "ada@example.org");
            PreferenceUtil.savePassword(app, "analytical");
            PreferenceUtil.saveUser(app, new JSONObject(OldApi.post(server, "users",
                    "first_name=Ada&last_name=Byron&email=ada%40example.org&password=analytical")).getString("user"));
            manager.initializeIABHelper();
            AccountSettingsPref settings = Robolectric.buildActivity(AccountSettingsPref.class).setup().get();
            OldApi.run(app);
            // Once the screen's requests have run, the log preference's summary shows the stored
            // email.
            assertEquals(app.getString(R.string.logged_in_as, "ada@example.org"), settings.findPreference("log").getSummary());

            click(settings, "text_images_wifi_auto_download");
            assertFalse(PreferenceUtil.isTextImagesWifiAutoDownload(app));
            // Turning off the Wi-Fi download setting leaves the 3G one on, so the two flags are
            // independent.
            assertTrue(PreferenceUtil.isTextImages3GAutoDownload(app));

            // Push is switched on first, so the assertion below shows that the tap turned it off.
            PushManager.enablePush();
            click(settings, "notification_new_issue");
            assertFalse(PreferenceUtil.shouldNotifyNewIssueAvailable(app));
            assertFalse(PushManager.isPushEnabled());

            click(settings, "region");
            OldApi.run(app);
            // The region list appears only after this first dialog is confirmed.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            OldApi.run(app);
            // List items follow the Region enum order, so NA's ordinal picks it, and the expected
            // summary is read from regions_entries at that same index.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Region.NA.ordinal());
            OldApi.run(app);
            assertEquals(Region.NA, PreferenceUtil.getRegion(app));
            assertEquals(app.getResources().getStringArray(R.array.regions_entries)[Region.NA.ordinal()],
                    settings.findPreference("region").getSummary());
            // The change is also announced by a REGION_CHANGED broadcast.
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "uk.co.priraro.REGION_CHANGED".equals(i.getAction())));

            click(settings, "restore");
            OldApi.run(app);
            assertFalse(manager.isSubscriber());
            // With no purchase on record, restore leaves the user a non-subscriber with no Google
            // payload stored.
            assertNull(PreferenceUtil.getGoogleSubscriptionPayLoad(app));

            click(settings, "log");
            OldApi.run(app);
            // Logout asks for confirmation; the positive button completes it, and the screen then
            // starts Library.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            OldApi.run(app);
            assertFalse(PreferenceUtil.isLoggedIn(app));
            assertEquals(Library.createIntent().getData(), shadowOf(settings).getNextStartedActivity().getData());
        } finally {
            server.stop();
        }
    }

    /** Taps the preference's row in the settings list. */
    private static void click(AccountSettingsPref settings, String key) {
        // Rows are matched by identity against the adapter's items, because performItemClick needs
        // a row position rather than a preference.
        Preference preference = settings.findPreference(key);
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                // No view is passed; the list's item-click listener gets position and id i.
                settings.getListView().performItemClick(null, i, i);
                return;
            }
        }
        // A key that has no row in the list fails the test here.
        throw new AssertionError("no row for " + key);
    }
}
