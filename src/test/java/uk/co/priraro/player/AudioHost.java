/*
 * Builds, through the app's content provider, one issue with one UK edition, one section whose
 * audio points at a zip on a local content server, and two articles naming the files in that zip.
 * The row ids are kept for the tests. It also starts that server, runs the app's audio download
 * service to the end, and sets up one player service that every binding client receives. Tests
 * call the constructor or downloaded first and player after; playlist addresses the issue's
 * playlist by its publication date.
 */
package uk.co.priraro.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import stubs.server.ContentServer;
import uk.co.priraro.Economist;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.service.AudioDownloadManager;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

/**
 * An issue of 20241207 (UK) whose section "leaders" has its audio zip (two articles, a1.wav and
 * a2.wav) on the content stand-in, and the player service for its clients.
 */
final class AudioHost {

    static final int DATE = 20241207;
    /**
     * Row ids returned by the provider inserts; the constructor sets all four, the section id
     * before the articles that refer to it.
     */
    long editionId, sectionId, firstArticle, secondArticle;

    AudioHost(Application application, ContentServer server) {
        // The region preference and the edition's region column both use UK.
        PreferenceUtil.setRegion(application, Region.UK);
        ContentResolver resolver = application.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("publication_date", DATE);
        values.put("year", 2024);
        // Each insert returns the new row's address, and parseId takes its trailing id for the
        // next row to refer to: issue, then edition, then section, then articles.
        long issueId = ContentUris.parseId(resolver.insert(Economist.Issue.URI, values));
        values = new ContentValues();
        values.put("issue_id", issueId);
        values.put("region", Region.UK.ordinal());
        values.put("download_status", 6);
        editionId = ContentUris.parseId(resolver.insert(Economist.Edition.URI, values));
        values = new ContentValues();
        values.put("edition_id", editionId);
        values.put("code", "leaders");
        values.put("title", "Leaders");
        values.put("access", 1);
        // The audio address is built from the running server's baseURL plus the zip's path below
        // the served directory, so it follows whatever address the server has.
        values.put("audio", server.baseURL() + "digitaleditions/audio/leaders.zip");
        sectionId = ContentUris.parseId(resolver.insert(Economist.Section.URI, values));
        firstArticle = article(resolver, "a1.wav", "First");
        secondArticle = article(resolver, "a2.wav", "Second");
    }

    private long article(ContentResolver resolver, String audio, String headline) {
        ContentValues values = new ContentValues();
        values.put("section_id", sectionId);
        // Filename and fly derive from the headline: headline First gives First.html and "First
        // fly"; audio names the entry inside the section's zip.
        values.put("filename", headline + ".html");
        values.put("headline", headline);
        values.put("fly", headline + " fly");
        values.put("audio", audio);
        return ContentUris.parseId(resolver.insert(Economist.Article.URI, values));
    }

    static ContentServer serve() throws Exception {
        // Serves the files below src/test/resources/content; the caller must stop the returned
        // server, as downloaded does.
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        return server;
    }

    /** The edition with its audio downloaded and unpacked by the app's own download manager. */
    static AudioHost downloaded(Application application) throws Exception {
        ContentServer server = serve();
        AudioHost host = new AudioHost(application, server);
        // The edition id goes to the service as a string, and stop comes only after settle, so the
        // server is still up while the download runs.
        application.startService(AudioDownloadManager.getIntentToDownloadAllAudio(application, "" + host.editionId));
        OldTreeHost.settle(application);
        server.stop();
        return host;
    }

    /**
     * The player service as a device runs it for every client that binds it (the screen, the
     * notification); the decoder gives each track of the playlist a second of sound.
     */
    static PlayerService player(Application application) {
        // Every media source reports a duration of 1000 ms, which is why the player tests advance
        // the looper by 1000 ms per track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // ServiceController.of with a null intent builds the service, and create() runs its
        // onCreate without starting it.
        PlayerService service = ServiceController.of(new PlayerService(), null).create().get();
        // Registering the binder for the explicit PlayerService intent makes every bindService for
        // it get this same binder, so the screen, the notification and the test share one player.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, PlayerService.class),
                new ComponentName(application, PlayerService.class), service.onBind(null));
        return service;
    }

    static Uri playlist() {
        // The playlist is addressed by the issue's publication date, not by the issue's row id.
        return Economist.Issue.URI.buildUpon().appendPath("" + DATE).appendPath("playlist").build();
    }
}
