/*
 * Follows the audio player through its WebView. The player page is loaded, the load-finished
 * callback is called by hand, and the playlist built from the audio feed is checked for section,
 * remote URL and a downloaded local copy. The audio icon must then load a batch-download call into
 * the page. A track change reported through the PlayerCallbacks bridge must post notification
 * 1001, which opens AppToFrontActivity. A headset unplug and two media keys must then each load
 * their own player command. Every check reads the WebView's last loaded URL, so each step's
 * command replaces the one before.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.altero.pugpig.ui.audio.AppToFrontActivity;
import com.altero.pugpig.ui.audio.AudioMonitoringService;
import com.altero.pugpig.ui.audio.AudioPlaylist;
import com.altero.pugpig.ui.audio.AudioPlaylistManager;
import com.altero.pugpig.ui.audio.AudioWebHolder;
import com.altero.pugpig.ui.audio.MediaButtonReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebAudioPlayerTest {

    @Test
    public void theAudioIconPlaysTheEditionsPlaylistAndTheNotificationHeadsetAndMediaButtonsDriveIt() throws Exception {
        DocumentViewController reader = ReaderHost.open("audio/opds.xml", "issue.audio");
        Application app = RuntimeEnvironment.getApplication();
        WebView web = AudioWebHolder.getWebView(app);
        assertEquals("file:///android_asset/audioplayer/index.html", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView does not run page loads, so the client's finished callback is
        // called directly to let the app act on the loaded player page.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

        // the feed's phone contents export the edition's playlist, a section a group
        AudioPlaylist playlist = AudioPlaylistManager.getPlaylist("Audio issue");
        assertEquals("Briefing", playlist.getTracks().get(1).section);
        // Track 1 must keep the feed's remote URL on the local content server, while the next
        // lines check that a downloaded copy also exists.
        assertEquals(ReaderHost.server.baseURL() + "audio/two.wav", playlist.getArticle(1).url);
        // the download's copy plays offline
        assertEquals(1, playlist.getArticle(1).downloaded);
        // The local URL is parsed as a URL, and its file path must exist on disk, proving the
        // download wrote the file.
        assertTrue(new java.io.File(new java.net.URL(playlist.getArticle(1).localUrl).getPath()).exists());
        // the toolbar's audio icon shows the player, which hands the playlist to the page
        android.view.Menu menu = ((com.altero.pugpig.ui.toolbar.PPToolbar) reader.findViewById(com.altero.pugpig.products.lib.R.id.documentToolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(uk.co.priraro.R.drawable.webaudio, 0));
        ReaderHost.idle(5);
        assertEquals("javascript:AUDIO.playlist.useBatchDownload()", shadowOf(web).getLastLoadedUrl());

        // the page reports the track it moved to through its bridge
        Object bridge = shadowOf(web).getJavascriptInterface("PlayerCallbacks");
        // The bridge is called by reflection with the track-changed state and a JSON payload
        // naming the playlist, track, fly title and page, as the page script would call it.
        ReflectionHelpers.callInstanceMethod(bridge, "onPlayerState", ClassParameter.from(int.class, AudioWebHolder.STATE_TRACK_CHANGED),
                ClassParameter.from(String.class, "{\"playlistId\":\"Audio issue\",\"track\":{\"name\":\"Leader\",\"flyTitle\":\"Leaders\",\"page\":0}}"));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        // a tap brings the app back to the front
        assertEquals(AppToFrontActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The monitoring service is created so that the headset broadcast that follows has
        // somewhere to go; a plug broadcast with state 0 means the headset was unplugged.
        ServiceController.of(new AudioMonitoringService(), null).create();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // The idle delivers the broadcast before the pause command is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:AUDIO.pause()", shadowOf(web).getLastLoadedUrl());
        // the device's own play key resumes it
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertEquals("javascript:AUDIO.play()", shadowOf(web).getLastLoadedUrl());

        // A second receiver instance handles the next key, so each check depends only on that
        // key's own intent.
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals("javascript:AUDIO.next()", shadowOf(web).getLastLoadedUrl());
    }
}
