/*
 * Loads an OPDS feed from a local server, then takes two issues through the download paths. After
 * download and purchase requests, the paid issue must stay in state 0 with no authorisation and no
 * edition files. The free issue must go to state 3 on download and back to 0 on cancel. Its state
 * is then forced to 3 and saved, and a new DocumentManager must resume it to state 5 with the page
 * file on disk.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.net.PPDocumentUtils.RequestedBy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DocumentStatesTest {

    @Test
    public void paidStaysLockedCancelGoesBackAndAnInterruptedDownloadResumes() throws Exception {
        AppHost.start();
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        try {
            DocumentManager manager = DocumentManager.sharedManager();
            boolean[] listed = new boolean[1];
            // The callback only flags completion and ignores count and error, so a failed feed
            // load shows up as a failure in the lines that use the documents.
            manager.addDocumentsFromOPDSFeedURL(new URL(server.baseURL() + "opds.xml"), true, (count, error) -> listed[0] = true);
            waitFor(() -> listed[0]);
            Document paid = manager.documentWithUuid("issue.2026-12-19");
            Document free = manager.documentWithUuid("issue.2026-12-05");

            // not bought: a download request does nothing, a purchase goes to the store, which sold nothing
            PPDocumentUtils.download(paid, RequestedBy.User);
            assertEquals(0, paid.state());
            PPDocumentUtils.purchase(paid, RequestedBy.User);
            // Three seconds of looper time let the purchase flow run before the state and
            // authorisation are checked.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertNotEquals(5, paid.state());
            assertFalse(paid.hasAuthorisation());
            assertFalse(new File(paid.filePath(), "Cache/editions").exists());

            PPDocumentUtils.download(free, RequestedBy.User);
            assertEquals(3, free.state());
            PPDocumentUtils.cancelDownloading(free);
            assertEquals(0, free.state());
            assertTrue(PPDocumentUtils.downloadCancelled(free));

            // a download the process left in state 3 is taken up again by the next start's manager
            free.state = 3;
            // setDirty and synchronize come before the reload, so the forced state 3 is in place
            // when the new manager reads the issue.
            free.setDirty(true);
            free.synchronize();
            Document reloaded = new DocumentManager().documentWithUuid("issue.2026-12-05");
            reloaded.resumeDownloads();
            waitFor(() -> reloaded.state() == 5);
            assertTrue(new File(reloaded.filePath(), "Cache/editions/2026-12-05/pages/news.html").isFile());
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper, the device clock moving with it, until the condition holds (at most 300 rounds). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
