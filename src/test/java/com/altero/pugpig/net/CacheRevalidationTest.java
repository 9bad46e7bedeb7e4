/*
 * Runs a local content server over a temporary directory and takes DocumentCache through four
 * fetches. The first is an initial fetch. The second is a revalidation that must keep the stored
 * file. The third follows a change to the served file, and the fourth asks for a missing file.
 * Fetches report through a callback, so the helper pumps the main looper until the result arrives.
 * The server is stopped in finally even when an assertion fails.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CacheRevalidationTest {

    @Test
    public void storedValidatorsKeepAnUnchangedCopyAndFetchAChangedOne() throws Exception {
        Application application = AppHost.start();
        File root = Files.createTempDirectory("content").toFile();
        File served = new File(root, "page.html");
        Files.write(served.toPath(), "one".getBytes(StandardCharsets.UTF_8));
        ContentServer server = new ContentServer(root, 0);
        server.start();
        try {
            DocumentCache cache = DocumentCache.newInstance(DocumentManager.cacheClass(), new File(application.getFilesDir(), "doc").getPath());
            URL url = new URL(server.baseURL() + "page.html");
            assertEquals(true, fetch(cache, url));
            assertEquals("one", new String(cache.dataForURL(url), StandardCharsets.UTF_8));
            // the stand-in says no-cache: the copy is checked each time, with its ETag and date
            assertTrue(cache.isURLStale(url));
            assertEquals(2, cache.requestHeadersForURL(url).count());

            // unchanged: 304, the stored file is left as it is
            File stored = new File(cache.filePathForURL(url));
            // Setting the stored file's time to 1000 ms marks it. If the next fetch rewrote the
            // file, its time would change and the following assertion would fail.
            assertTrue(stored.setLastModified(1000));
            assertEquals(true, fetch(cache, url));
            assertEquals(1000, stored.lastModified());

            Files.write(served.toPath(), "two".getBytes(StandardCharsets.UTF_8));
            // Moving the served file's modification time 5 s later makes its date differ from the
            // one stored at the first fetch, on top of the content change.
            served.setLastModified(served.lastModified() + 5000);
            assertEquals(true, fetch(cache, url));
            assertEquals("two", new String(cache.dataForURL(url), StandardCharsets.UTF_8));

            // a file the server does not have is a failure, and nothing is stored
            URL missing = new URL(server.baseURL() + "missing.html");
            assertEquals(false, fetch(cache, missing));
            assertNull(cache.dataForURL(missing));
        } finally {
            server.stop();
        }
    }

    private static Boolean fetch(DocumentCache cache, URL url) throws InterruptedException {
        // A one-slot array lets the lambda store the result, and null means the callback has not
        // run yet. After 200 rounds of about 10 ms idle plus 10 ms sleep, the helper returns null,
        // which fails the caller's assertEquals.
        Boolean[] done = new Boolean[1];
        cache.downloadURL(url, ok -> done[0] = ok);
        for (int i = 0; i < 200 && done[0] == null; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return done[0];
    }
}
