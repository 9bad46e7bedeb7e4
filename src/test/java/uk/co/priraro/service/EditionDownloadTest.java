/*
 * Runs the app's edition download from start to end against files served by OldTreeHost. served
 * syncs the library for the UK region, builds the password-protected zips for one date and returns
 * that edition's URI. Each test starts EditionDownloadManager on the URI, waits with
 * OldTreeHost.settle, and reads the status through Query.getDllStatus and the files under
 * FileManager.getLibraryPath(). One test deletes a section zip to force failures, another strips
 * the ad bundle from the manifest. downloadedArticle gives other tests an article intent after a
 * full download.
 */
package uk.co.priraro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import uk.co.priraro.activity.Article;
import uk.co.priraro.api.Intents;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.provider.EconomistProvider;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.lifecycle.SectionLifecycle;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.md5.MD5Util;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EditionDownloadTest {

    /**
     * The date the served feed and zips use; EditionDamagedZipTest takes it from here, and
     * AutoDownloadTest expects the same date in its download URI.
     */
    static final int DATE = 20261219;

    @Test
    public void editionRunsThroughItsStatesAndIsUnpackedWhereTheReadersRead() throws Exception {
        Application app = AppHost.start();
        Uri edition = served(app);

        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        OldTreeHost.settle(app);
        // MANIFEST.zip, unzip, parse, ad bundle, its unzip, every section: 6

        assertEquals(6, Query.getDllStatus(app.getContentResolver(), edition));
        // the section zip's news/a.html is unpacked beside it as a.html, each byte stored +128; the provider gives it back plain
        File article = new File(FileManager.getLibraryPath(), DATE + "/edition/content/a.html");
        byte[] stored = Files.readAllBytes(article.toPath());
        // '<' is 60, and 60 + 128 = 188, which cast to byte is -68.
        assertEquals((byte) ('<' + 128), stored[0]);
        // Column 0 is the section's _id and column 1 its edition_id; only the first row is used.
        Cursor row = app.getContentResolver().query(Economist.SectionEdition.URI, new String[] {"_id", "edition_id", "code"}, null, null, null);
        row.moveToFirst();
        // Built from the edition and section ids of that row; reading it through the resolver goes
        // through the provider, which undoes the +128.
        Uri file = Uri.parse("content://uk.co.priraro/edition/" + row.getLong(1) + "/article/" + row.getLong(0) + "/a.html");
        try (InputStream in = app.getContentResolver().openInputStream(file)) {
            assertArrayEquals("<p>First</p>".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        row.close();
        // an unsubscribed reader gets the basic edition: the full edition's own section is not fetched

        assertFalse(new File(FileManager.getLibraryPath(), DATE + "/edition/content/b.html").exists());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = OldTreeHost.CopiedStart.class)
    public void aFailedSectionDownloadSendsTheEditionToItsFailureState() throws Exception {
        Application app = AppHost.start();
        Uri edition = served(app);
        // Deleted after served has written it, so the news section's fetch fails.
        Files.delete(OldTreeHost.served.resolve("news.zip"));
        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        OldTreeHost.settle(app);
        // the edition's own failure receiver (FAILURE) and its section (SECTIONS) both report the failed download;
        // the manager retries the edition three times (a failed ping waits 20 s), then the last error it hears
        // sets the edition back, to the start (0) or to its parsed manifest (3)
        for (int retry = 0; retry < 4; retry++) {
            // Four rounds cover the first attempt and three retries, each idling 21 s, one second
            // past the 20 s a failed ping waits.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
            OldTreeHost.settle(app);
        }
        int status = Query.getDllStatus(app.getContentResolver(), edition);
        assertTrue("status " + status, status == 0 || status == 3);
        assertFalse(new File(FileManager.getLibraryPath(), DATE + "/edition/content/a.html").exists());
    }

    @Test
    public void anEditionWithoutAnAdBundleGoesOnToItsSections() throws Exception {
        Application app = AppHost.start();
        // The pattern removes an ads bundle only from its opening tag to the first </bundle> with
        // no other tag in between; a bundle with nested elements would not match and stays in the
        // manifest.
        Uri edition = served(app, manifest -> manifest.replaceAll("<bundle type=\"ads\"[^<]*</bundle>", ""));
        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        OldTreeHost.settle(app);
        // Without an ad bundle the edition still reaches the same final status as the full run.
        assertEquals(6, Query.getDllStatus(app.getContentResolver(), edition));
        assertTrue(new File(FileManager.getLibraryPath(), DATE + "/edition/content/a.html").exists());
    }

    /**
     * The public overload serves the manifest unchanged, for other test classes.
     */
    public static Uri served(Application app) throws Exception {
        return served(app, manifest -> manifest);
    }

    /** Serves the library and this date's edition zips, made with the code's own password rules, and syncs the library. */
    static Uri served(Application app, java.util.function.UnaryOperator<String> manifestEdit) throws Exception {
        OldTreeHost.serve(app);
        // The region is set before the library sync, and the edition URI below is built for the
        // same region.
        PreferenceUtil.setRegion(app, Region.UK);
        app.startService(Intents.getLibraryIntent(app));
        OldTreeHost.settle(app);
        Uri edition = Economist.Edition.from(DATE, Region.UK);
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(edition);
        // The edition zip's password is taken from the provider's own unzip intent for this
        // edition, so the zip opens with whatever the app will use.
        String editionPassword = ((EconomistProvider) client.getLocalContentProvider()).getUnzipIntent(edition).getStringExtra("zipPasswordExtra");
        client.release();
        // The private static UNZIP_HASH is read by reflection (get(null), as it is static); the
        // section password is the MD5 of its text followed by the date.
        Field hash = SectionLifecycle.class.getDeclaredField("UNZIP_HASH");
        hash.setAccessible(true);
        String sectionPassword = MD5Util.MD5(hash.get(null) + "" + DATE);
        File dir = OldTreeHost.served.resolve("" + DATE).toFile();
        dir.mkdirs();
        // The served MANIFEST.xml is read as UTF-8, passed through the edit, and put into the
        // edition zip together with the two stylesheets.
        String manifest = manifestEdit.apply(new String(Files.readAllBytes(OldTreeHost.served.resolve("MANIFEST.xml")), StandardCharsets.UTF_8));
        zip(new File(dir, "MANIFEST.zip"), editionPassword, "MANIFEST.xml", manifest,
                "css/androidnormal_merlin.css", "p{color:black}", "css/androidnormal_merlin_inverse.css", "p{color:white}");
        // Each section zip keeps its entry under the section's folder, e.g. news/a.html.
        zip(OldTreeHost.served.resolve("news.zip").toFile(), sectionPassword, "news/a.html", "<p>First</p>");
        zip(OldTreeHost.served.resolve("arts.zip").toFile(), sectionPassword, "arts/b.html", "<p>Second</p>");
        OldTreeHost.bindable(app, new Intent("uk.co.priraro.actions.DOWNLOAD", Economist.Section.forEdition(DATE)).setClass(app, SectionDownloadManager.class));
        return edition;
    }

    /** The served edition downloaded by the app's own manager: the intent that reads its first article. */
    public static Intent downloadedArticle(Application app) throws Exception {
        Uri edition = served(app);
        app.startService(new Intent(app, EditionDownloadManager.class).setData(edition));
        OldTreeHost.settle(app);
        // The first row's _id and edition_id build the article intent.
        Cursor article = app.getContentResolver().query(Economist.SectionEdition.URI, new String[] {"_id", "edition_id"}, null, null, null);
        article.moveToFirst();
        Intent read = Article.getIntent(article.getLong(1), article.getLong(0));
        article.close();
        // resolveType asks the resolver for the data URI's MIME type; setDataAndType sets both
        // together, because setData alone would clear the type.
        read.setDataAndType(read.getData(), read.resolveType(app));
        return read;
    }

    /**
     * Each name/text pair becomes one deflated entry, encrypted with standard zip encryption under
     * the password. setSourceExternalStream(true) lets addStream take the entry name from
     * setFileNameInZip. A new ZipParameters is made for each entry.
     */
    static void zip(File file, String password, String... namesAndTexts) throws Exception {
        ZipFile zip = new ZipFile(file);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(password);
            parameters.setFileNameInZip(namesAndTexts[i]);
            parameters.setSourceExternalStream(true);
            zip.addStream(new ByteArrayInputStream(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8)), parameters);
        }
    }
}
