/*
 * Checks that an edition whose MANIFEST.zip cannot be read ends at download status 0 with no
 * manifest unpacked. It reuses EditionDownloadTest's served setup and date. It then overwrites the
 * served zip with plain text before starting EditionDownloadManager and waiting with
 * OldTreeHost.settle.
 */
package uk.co.priraro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.priraro.AppHost;
import uk.co.priraro.Economist;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.api.Intents;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.provider.EconomistProvider;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.lifecycle.SectionLifecycle;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.md5.MD5Util;
import uk.co.priraro.xml.model.Region;

/** Its own class: the app keeps its start state in statics, so each start needs its own process. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EditionDamagedZipTest {

    /**
     * The same date as the served feed and zips, so the paths below match what served writes.
     */
    private static final int DATE = EditionDownloadTest.DATE;

    @Test
    public void aDamagedZipSendsTheEditionBackToTheStart() throws Exception {
        Application app = AppHost.start();
        Uri edition = EditionDownloadTest.served(app);
        // Written after served has made the real zip, so the manager fetches this text in its
        // place.
        Files.write(OldTreeHost.served.resolve(DATE + "/MANIFEST.zip"), "not a zip".getBytes(StandardCharsets.UTF_8));
        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        OldTreeHost.settle(app);
        // a zip that cannot be read sends the edition back to the start (0), with nothing unpacked
        assertEquals(0, Query.getDllStatus(app.getContentResolver(), edition));
        // The path uses the UK region, the one served sets.
        assertFalse(new File(FileManager.getLibraryPath(), DATE + "/edition/UK/MANIFEST.xml").exists());

    }

}
