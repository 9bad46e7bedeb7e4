/*
 * Checks that one OPDS feed can hold editions of two acquisition types, a cache manifest and a
 * single octet-stream file, and that each downloads into its document's Cache folder. A two-entry
 * Atom feed is built in memory and given the ContentServer's base URL. DocumentManager turns the
 * entries into documents, and each document is downloaded. The test polls until both reach state
 * 5, then checks the files on disk.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.container.OPDSFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DocumentTypesTest {

    @Test
    public void aCacheManifestEditionAndASingleFileEditionDownloadThroughTheirTypes() throws Exception {
        AppHost.start();
        // Port 0 lets the server take any free port, so the feed's base URL has to be read from
        // baseURL() after the server starts.
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        try {
            OPDSFeed feed = new OPDSFeed(("<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                    + entry("manifest", "text/cache-manifest", "editions/2026-12-05/edition.manifest")
                    + entry("single", "application/octet-stream", "editions/2026-12-12/edition.zip")
                    + "</feed>").getBytes(StandardCharsets.UTF_8));
            // The entries' hrefs are relative paths, so they are resolved against this URL of the
            // running server.
            feed.setBaseURL(new URL(server.baseURL()));
            DocumentManager manager = DocumentManager.sharedManager();
            // A count of 2 shows that both media types were accepted as documents.
            assertEquals(2, manager.addDocumentsFromOPDSFeed(feed, true));
            Document manifest = manager.documentWithUuid("manifest");
            Document single = manager.documentWithUuid("single");
            assertTrue(manifest.download() && single.download());
            DocumentStatesTest.waitFor(() -> manifest.state() == 5 && single.state() == 5);
            assertEquals(5, manifest.state());
            assertEquals(5, single.state());
            // the manifest's pages are fetched beside it; the single file is the whole edition
            assertTrue(new File(manifest.filePath(), "Cache/editions/2026-12-05/pages/news.html").isFile());
            assertTrue(new File(single.filePath(), "Cache/editions/2026-12-12/edition.zip").isFile());
            // The manifest document's data source reports two pages, read from what the download
            // fetched.
            assertEquals(2, manifest.dataSource().numberOfPages());
        } finally {
            server.stop();
        }
    }

    /**
     * Builds one Atom entry whose id is also its title, with a fixed updated time and a single
     * acquisition link of the given media type and href.
     */
    private static String entry(String id, String type, String href) {
        return "<entry><id>" + id + "</id><title>" + id + "</title><updated>2026-12-01T00:00:00Z</updated>"
                + "<link rel=\"http://opds-spec.org/acquisition\" type=\"" + type + "\" href=\"" + href + "\"/></entry>";
    }
}
