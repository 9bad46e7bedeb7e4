/*
 * Downloads one section's audio through the audio download service from a local content server.
 * The result is then checked through the content provider: the section's audio status, the issue's
 * playlist, and the bytes served for a track. The test then shows the playlist edit fragment for
 * the edition's sections and unticks the first article, which must drop it from the playlist.
 * AudioHost supplies the issue, edition, section and two articles, and TypedBroadcasts is
 * installed as a shadow for the class.
 */
package uk.co.priraro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.TypedBroadcasts;
import uk.co.priraro.activity.fragment.AudioPlaylistEdit;
import uk.co.priraro.service.AudioDownloadManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = TypedBroadcasts.class)
public class AudioDownloadTest {

    @Test
    public void downloadsTheSectionAudioForThePlaylistWhichTheListEdits() throws Exception {
        Application application = AppHost.start();
        ContentServer server = AudioHost.serve();
        AudioHost host = new AudioHost(application, server);
        ContentResolver resolver = application.getContentResolver();
        // nothing is in the playlist before the audio is there
        assertEquals(0, resolver.query(AudioHost.playlist(), null, null, null, null).getCount());

        application.startService(AudioDownloadManager.getIntentToDownloadAllAudio(application, "" + host.editionId));
        OldTreeHost.settle(application);
        // The server is stopped after settle, once the download has been given its run; nothing
        // later in the test fetches from it.
        server.stop();

        Cursor section = resolver.query(ContentUris.withAppendedId(Economist.Section.URI, host.sectionId), new String[] {"audio_status"}, null, null, null);
        section.moveToFirst();
        // 5 is the section's audio status expected once the zip has been downloaded and unpacked.
        assertEquals(5, section.getInt(0));
        Cursor playlist = resolver.query(AudioHost.playlist(), null, null, null, null);
        // Both articles appear, one for each of a1.wav and a2.wav named by the article rows.
        assertEquals(2, playlist.getCount());
        // the provider reads the unpacked file back as it was in the zip
        try (ZipFile zip = new ZipFile("src/test/resources/content/digitaleditions/audio/leaders.zip");
             InputStream played = resolver.openInputStream(ContentUris.withAppendedId(AudioHost.playlist(), host.secondArticle))) {
            // Comparing with the entry read straight from the zip checks the unpacked track byte
            // for byte.
            assertArrayEquals(zip.getInputStream(zip.getEntry("a2.wav")).readAllBytes(), played.readAllBytes());
        }

        // the playlist screen takes the first article off the playlist
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment's argument is the edition's section listing address, built from the edition
        // URI and the edition id.
        AudioPlaylistEdit edit = AudioPlaylistEdit.newInstance(Economist.Edition.URI + "/" + host.editionId + "/section");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, edit).commitNow();
        ListView list = edit.getListView();
        // The list fills asynchronously, so the loop waits up to 100 rounds of 20 ms, about two
        // seconds, idling the main looper between checks.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, list.getAdapter().getCount());
        // The checkbox click on row 0 writes through the provider, so the very next playlist query
        // sees one track.
        list.getAdapter().getView(0, null, list).findViewById(R.id.audio_status_checkbox).performClick();
        assertEquals(1, resolver.query(AudioHost.playlist(), null, null, null, null).getCount());
    }
}
