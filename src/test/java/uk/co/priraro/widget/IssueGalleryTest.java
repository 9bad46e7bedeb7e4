/*
 * Checks the issue gallery home-screen widget. After two library syncs of OldTreeHost's feed for
 * the UK region, a widget created through ShadowAppWidgetManager must show a cover and the date of
 * the 2026-12-19 issue. A tap on the cover must then start Library at position 2.
 */
package uk.co.priraro.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;

import uk.co.priraro.AppHost;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.api.Intents;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IssueGalleryTest {

    @Test
    public void widgetShowsTheLatestCoverAndOpensTheLibraryThere() throws Exception {
        Application app = AppHost.start();
        OldTreeHost.serve(app);
        PreferenceUtil.setRegion(app, Region.UK);
        // the second sync finds the covers the first one saved
        for (int sync = 0; sync < 2; sync++) {
            // Each sync is started as a service and run to its end with settle before the next
            // begins.
            app.startService(Intents.getLibraryIntent(app));
            OldTreeHost.settle(app);
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(IssueGallery.class, R.layout.issue_gallery_widget);
        // Lets the work started by creating the widget finish before its view is read.
        OldTreeHost.settle(app);
        View view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.issue_gallery_image_cover).getVisibility());
        assertEquals("December 19th 2026", ((TextView) view.findViewById(R.id.issue_gallery_widget_issue_date)).getText().toString());
        view.findViewById(R.id.issue_gallery_image_cover).performClick();
        Intent library = shadowOf(app).getNextStartedActivity();
        assertEquals(Library.class.getName(), library.getComponent().getClassName());
        // -1 is returned when the intent has no position, so 2 shows the widget set one.
        assertEquals(2, Library.getPosition(library, -1));
    }
}
