/*
 * Plays a two-track queue through the service that the audio player screen binds to. The test
 * exercises next, previous, seek, and the notification's pause, play and delete intents, then lets
 * the queue play to its end. The service is built by ServiceController and its binder registered
 * for the bind intent before the delegate opens the player screen. Starts that addTracks records
 * are replayed into the controller, so each reaches onStartCommand. The await and item helpers are
 * also used by the other audio tests in this package.
 */
package com.altero.pugpigaudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpigaudio.domain.AudioItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AudioPlayerTest {

    /**
     * Polls for up to 10 s of wall-clock time, idling the main looper by 10 ms and sleeping 10 ms
     * on each round.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // the player's own thread waits on the device clock, which moves as the main looper idles
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails here rather than
        // passing unnoticed.
        assertEquals(true, condition.getAsBoolean());
    }

    static AudioItem item(ContentServer server, String name) throws Exception {
        // The title and subtitle go into the item's metadata, and getTitle reads the title back in
        // the assertions; the audio URL lies under the server's base.
        return new AudioItem(Uri.parse(server.baseURL() + "audio/" + name + ".wav"), new JSONObject().put("title", name).put("subtitle", "12 December 2026"));
    }

    @Test
    public void playsTheQueueWithNextPreviousPauseAndSeek() throws Exception {
        Application app = AppHost.start();
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        try {
            // the system's service, which the player screen binds to
            ServiceController<AudioPlayerService> controller = ServiceController.of(new AudioPlayerService(), null).create();
            AudioPlayerService service = controller.get();
            // The binder is registered before openAudioPlayer, so the bind the player screen makes
            // reaches this same service instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                    new ComponentName(app, AudioPlayerService.class), service.onBind(null));
            ((AppDelegate) com.altero.pugpig.app.Application.delegate()).openAudioPlayer();
            Activity player = Robolectric.buildActivity(com.altero.pugpig.sounds.AudioPlayerViewController.class, shadowOf(app).getNextStartedActivity()).setup().get();
            ArrayList<AudioItem> items = new ArrayList<>();
            items.add(item(server, "one"));
            items.add(item(server, "two"));
            AudioPlayerService.addTracks(player, items, false, true);
            // the system delivers each start of the service
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if (start.getComponent().getClassName().equals(AudioPlayerService.class.getName())) controller.withIntent(start).startCommand(0, 1);
            }
            // the host plays a track through within one step of its clock, so the controls are used before the clock moves
            assertEquals("one", service.getCurrentAudioItem().getTitle());

            // Skipping puts "one" at the head of the history, and previous then brings it back and
            // puts "two" back at the head of the queue.
            service.skipToNext();
            assertEquals("two", service.getCurrentAudioItem().getTitle());
            assertEquals("one", service.getHistory().get(0).getTitle());
            service.skipToPrevious();
            assertEquals("one", service.getCurrentAudioItem().getTitle());
            assertEquals("two", service.getQueue().get(0).getTitle());
            service.seekTo(100);
            assertEquals(100, service.getCurrentPosition());

            // the notification's pause and play buttons reach the service
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertEquals("one", shown.extras.getString(Notification.EXTRA_TITLE));
            controller.withIntent(shadowOf(shown.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
            assertEquals(PlaybackStateCompat.STATE_PAUSED, service.getMediaSession().getController().getPlaybackState().getState());
            android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // The notification posted after the pause is kept, so that its delete intent and its
            // action 1, now play, can be sent after the list is cleared.
            Notification paused = shadowOf(notifications).getAllNotifications().get(0);
            // the paused notification swiped away stays away
            notifications.cancelAll();
            // cancelAll acts as the swipe, and the delete intent follows with start id 3; the list
            // must stay empty afterwards, so the service does not post it again.
            controller.withIntent(shadowOf(paused.deleteIntent).getSavedIntent()).startCommand(0, 3);
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            controller.withIntent(shadowOf(paused.actions[1].actionIntent).getSavedIntent()).startCommand(0, 4);
            // the queue plays through to its end
            await(() -> service.getCurrentAudioItem() == null);
            // The history lists the newest item first: "two" and then "one".
            assertEquals("two", service.getHistory().get(0).getTitle());
            assertEquals("one", service.getHistory().get(1).getTitle());
        } finally {
            // The server is stopped even when an assertion fails, which frees its port.
            server.stop();
        }
    }
}
