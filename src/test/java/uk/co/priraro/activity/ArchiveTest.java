/*
 * Checks the archive screens against a synced library. Each of the three archive activities must
 * open without finishing, and a back issue's Buy button must ask the billing stub for that issue's
 * product. synced starts the app, serves the feed tree with OldTreeHost, sets the UK region and
 * starts the library and archive services. It then settles, so the provider holds the issues
 * before any screen is built. Each UI step is followed by OldTreeHost.settle so queued work
 * finishes before the next lookup.
 */
package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import uk.co.priraro.AppHost;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.R;
import uk.co.priraro.api.Intents;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ArchiveTest {

    @Test
    public void archiveShowsSavedAndBackIssues() throws Exception {
        Application app = synced();
        // The same check runs for each screen, and the class name is the assertion message, so a
        // failure names the screen that finished.
        for (Class<?> screen : new Class<?>[] {Archive.class, ArchiveBackIssues.class, ArchiveSavedIssues.class}) {
            @SuppressWarnings("unchecked")
            android.app.Activity shown = Robolectric.buildActivity((Class<android.app.Activity>) screen, new Intent(app, screen)).setup().get();
            OldTreeHost.settle(app);
            assertFalse(screen.getName(), shown.isFinishing());
        }
    }

    @Test
    public void aBackIssuesBuyButtonAsksTheStoreForItsProduct() throws Exception {
        Application app = synced();
        // the Archive is reached from the Library, which sets up the store's helper
        Intent view = Library.createIntent();
        // As on a device, the intent's type is resolved through the provider before the Library is
        // built.
        view.setDataAndType(view.getData(), view.resolveType(app));
        Robolectric.buildActivity(Library.class, view).setup();
        ArchiveBackIssues archive = Robolectric.buildActivity(ArchiveBackIssues.class, new Intent(app, ArchiveBackIssues.class)).setup().get();
        OldTreeHost.settle(app);
        // the newest year, then its issue's Buy button
        ListView years = ((ListFragment) archive.getSupportFragmentManager().findFragmentById(R.id.backissues_area)).getListView();
        // Clicking the first year row, passing its adapter view and item id, opens that year's
        // issues in the same fragment area, so the list is fetched again below rather than reused.
        years.performItemClick(years.getAdapter().getView(0, null, years), 0, years.getAdapter().getItemId(0));
        OldTreeHost.settle(app);
        ListView issues = ((ListFragment) archive.getSupportFragmentManager().findFragmentById(R.id.backissues_area)).getListView();
        try {
            // The button belongs to a view newly built by the adapter for the first issue, not to
            // a row attached to the list.
            issues.getAdapter().getView(0, null, issues).findViewById(R.id.list_item_archive_purchase_button).performClick();
            OldTreeHost.settle(app);
            // asked() lists the product ids requested from the stub, and exactly one, the first
            // issue's product, is expected.
            assertEquals(Collections.singletonList("com.priraro.android.20250607"), InAppBillingService.asked());
            // the store sold nothing: the flow fails and the issue stays closed
            assertEquals(app.getString(R.string.billing_purchase_failed_message), ShadowToast.getTextOfLatestToast());
            assertFalse(((SubscriberManager) app).hasAccessToIssueDate("20250607"));
        } finally {
            // Clearing in finally keeps the requests recorded here out of other tests.
            InAppBillingService.clear();
        }
    }

    /** The library and the archive's back issues synced from the feed server. */
    private static Application synced() throws Exception {
        Application app = AppHost.start();
        OldTreeHost.serve(app);
        PreferenceUtil.setRegion(app, Region.UK);
        // Both services are started before the settle below, so the library issues and back-issue
        // years exist before any screen opens.
        app.startService(Intents.getLibraryIntent(app));
        app.startService(Intents.getArchiveIntent(app));
        OldTreeHost.settle(app);
        return app;
    }
}
