package uk.co.priraro.activity;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.api.Intents;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ArchiveTest {

    @Test
    public void archiveShowsSavedAndBackIssues() throws Exception {
        Application app = AppHost.start();
        OldTreeHost.serve(app);
        PreferenceUtil.setRegion(app, Region.UK);
        app.startService(Intents.getLibraryIntent(app));
        app.startService(Intents.getArchiveIntent(app));
        OldTreeHost.settle(app);
        for (Class<?> screen : new Class<?>[] {Archive.class, ArchiveBackIssues.class, ArchiveSavedIssues.class}) {
            @SuppressWarnings("unchecked")
            android.app.Activity shown = Robolectric.buildActivity((Class<android.app.Activity>) screen, new Intent(app, screen)).setup().get();
            OldTreeHost.settle(app);
            assertFalse(screen.getName(), shown.isFinishing());
        }
    }
}
