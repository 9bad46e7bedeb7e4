package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;

import uk.co.priraro.AppHost;
import uk.co.priraro.Economist;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.adapter.IssueAdapter;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibrarySyncTest {

    @Test
    public void splashSyncsTheLibraryWhichShowsTheRegionsCovers() throws Exception {
        Application app = AppHost.start();
        OldTreeHost.serve(app);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        PreferenceUtil.setFirstRun(app);
        PreferenceUtil.setRegion(app, Region.UK);

        // the widget's intent: the library, archive and two years of back issues are fetched and stored
        Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class)).setup();
        OldTreeHost.settle(app);
        Cursor issues = app.getContentResolver().query(Economist.Issue.URI, null, null, null, null);
        assertEquals(5, issues.getCount());
        issues.close();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("UserGuideURL", "").endsWith("help/userguide.html"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "uk.co.priraro.actions.LIBRARY_SYNC_FINISHED".equals(i.getAction())));

        // the covers on disk count once the next start's sync finds them there; that Library shows the region's current covers
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class)).setup();
        OldTreeHost.settle(app);
        ActivityController<Library> library = openLibrary(app);
        assertEquals(Arrays.asList("20261212", "20261219"), covers(library.get()));

        // a region change in the settings: the listener fetches the feeds again and the Library reopens;
        // the new region's covers show once the next start's sync has found them
        library.pause();
        PreferenceUtil.setRegion(app, Region.NA);
        app.sendBroadcast(new Intent("uk.co.priraro.REGION_CHANGED"));
        OldTreeHost.settle(app);
        library.resume();
        assertTrue(library.get().isFinishing());
        Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class)).setup();
        OldTreeHost.settle(app);
        assertEquals(Arrays.asList("20261205", "20261219"), covers(openLibrary(app).get()));
    }

    private static ActivityController<Library> openLibrary(Application app) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        // as on a device, the type of the VIEW intent comes from the provider
        next.setDataAndType(next.getData(), next.resolveType(app));
        assertEquals(Library.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        shadowOf(app).clearNextStartedActivities();
        ActivityController<Library> library = Robolectric.buildActivity(Library.class, next).setup();
        OldTreeHost.settle(app);
        return library;
    }

    private static List<String> covers(Library library) {
        IssueAdapter adapter = (IssueAdapter) ((Gallery) library.findViewById(R.id.library_gallery_covers)).getAdapter();
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            dates.add(adapter.getEditionDate(i));
        return dates;
    }
}
