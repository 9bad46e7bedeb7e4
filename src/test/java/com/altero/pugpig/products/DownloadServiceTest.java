package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadServiceTest {

    @Test
    public void aDownloadRequestRefreshesTheFeedAndDownloadsTheNamedEditionInTheBackground() throws Exception {
        ContentServer server = Storefront.start("opds.xml");
        try {
            ((AppDelegate) Application.delegate()).setActiveEndpoint(server.baseURL() + "opds.xml");
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            // the job runs on a worker thread, as the job scheduler runs it
            Thread job = new Thread(() -> service.onHandleWork(new Intent().setData(Uri.parse("pugpig://download?editionID=issue.2026-12-12"))));
            job.start();
            // Up to 100 rounds of Storefront.idle(100) give the worker time to finish, and the
            // loop stops early once the thread ends.
            for (int i = 0; i < 100 && job.isAlive(); i++)
                Storefront.idle(100);
            // A thread still alive here means the job did not finish within the idle budget.
            assertFalse(job.isAlive());
            // The named edition reaches state 5 while the other edition of the feed stays at 0, so
            // only the edition in the URI was fetched.
            assertEquals(5, DocumentManager.sharedManager().documentWithUuid("issue.2026-12-12").state());
            assertEquals(0, DocumentManager.sharedManager().documentWithUuid("issue.2026-12-05").state());
        } finally {
            server.stop();
        }
    }
}
