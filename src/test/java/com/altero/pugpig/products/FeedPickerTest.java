/*
 * Checks that when two feeds are served and none matches on its own, launching the app shows the
 * feed picker. Choosing a row then sets that row's feed as the active endpoint and lists its
 * documents.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.FeedPickerViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.server.ContentServer;
import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FeedPickerTest {

    @Test
    public void severalFeedsWithoutAMatchAreOfferedAndTheChosenOneIsListed() throws Exception {
        // Two feed paths are served, matching the two rows asserted below.
        ContentServer server = Storefront.start("opds.xml", "opds.xml?edition=uk");
        try {
            Activity screen = Storefront.launch();
            assertTrue(screen instanceof FeedPickerViewController);
            ListView feeds = screen.findViewById(R.id.feedPickerTableView);
            assertEquals(2, feeds.getAdapter().getCount());
            // Row 1 is the second feed, the uk edition, whose URL is expected as the endpoint.
            shadowOf(feeds).performItemClick(1);
            AppDelegate delegate = (AppDelegate) Application.delegate();
            assertEquals(server.baseURL() + "opds.xml?edition=uk", delegate.activeEndpoint());
            // The document list fills asynchronously. Up to 50 rounds of 100 ms idling wait until
            // it is non-empty, and then exactly three documents must be present.
            for (int i = 0; i < 50 && DocumentManager.sharedManager().documents().isEmpty(); i++)
                Storefront.idle(100);
            assertEquals(3, DocumentManager.sharedManager().documents().size());
        } finally {
            server.stop();
        }
    }
}
