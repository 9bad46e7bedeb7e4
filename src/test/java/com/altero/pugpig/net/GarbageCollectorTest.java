/*
 * Checks that downloading an edition puts shared assets in the app's KGSharedFileCache and removes
 * files in its folder that the edition no longer lists. The issue is listed from the server's
 * opds.xml, and a stray page is planted before the download. The test waits until the document
 * reaches state 5 and the stray file is gone.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.net.URL;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GarbageCollectorTest {

    @Test
    public void sharedAssetsGoToTheSharedCacheAndFilesTheEditionNoLongerNamesAreRemoved() throws Exception {
        Application application = AppHost.start();
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        try {
            DocumentManager manager = DocumentManager.sharedManager();
            // A one-element array lets the callback lambda set a flag that the test thread then
            // polls.
            boolean[] listed = new boolean[1];
            manager.addDocumentsFromOPDSFeedURL(new URL(server.baseURL() + "opds.xml"), true, (count, error) -> listed[0] = true);
            DocumentStatesTest.waitFor(() -> listed[0]);
            Document doc = manager.documentWithUuid("issue.2026-12-05");
            // left by an earlier edition of the issue
            File pages = new File(doc.filePath(), "Cache/editions/2026-12-05/pages");
            File stale = new File(pages, "dropped.html");
            // mkdirs returns false if the folder already exists, so this also confirms the pages
            // folder was absent before the download.
            assertTrue(pages.mkdirs() && stale.createNewFile());
            assertTrue(doc.download());
            DocumentStatesTest.waitFor(() -> doc.state() == 5 && !stale.exists());
            assertTrue(new File(pages, "news.html").isFile());
            // The style sheet lands under the app's files folder rather than inside the document's
            // own Cache folder.
            assertTrue(new File(application.getFilesDir(), "KGSharedFileCache/pp-shared-assets/style.css").isFile());
        } finally {
            server.stop();
        }
    }
}
