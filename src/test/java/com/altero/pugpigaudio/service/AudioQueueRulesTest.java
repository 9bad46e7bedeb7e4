/*
 * Builds a queue through the audio actions sheet, then checks how the service orders its queue and
 * history. choose shows the sheet for one item, idles the main looper, clicks the named button and
 * idles again. The queue is built before any service exists, and a service created afterwards sees
 * it. The test then checks play next against add to queue, jumping to an item, going back with
 * previous, and clearing the queue.
 */
package com.altero.pugpigaudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AudioQueueRulesTest {

    private static void choose(FragmentActivity activity, AudioItem item, String button) {
        AudioActionsBottomSheet sheet = new AudioActionsBottomSheet(new ArrayList<>(Collections.singleton(item)));
        // The sheet is shown with an empty tag, and the looper is idled so that the fragment
        // commits and its view exists before the button is looked up.
        sheet.show(activity.getSupportFragmentManager(), "");
        ShadowLooper.idleMainLooper();
        // ResourceUtil.getId resolves the button from its resource name.
        sheet.getContentView().findViewById(ResourceUtil.getId(button)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String titles(List<AudioItem> items) {
        StringBuilder titles = new StringBuilder();
        // The trailing space is trimmed, and an empty list gives "".
        for (AudioItem item : items) titles.append(item.getTitle()).append(' ');
        return titles.toString().trim();
    }

    @Test
    public void playNextGoesFirstAddToQueueLastAndPlayedItemsMoveToTheHistory() throws Exception {
        android.app.Application app = AppHost.start();
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // "three" reuses the audio file of "one"; only its metadata title differs, so the
            // titles tell the items apart.
            AudioItem three = AudioPlayerTest.item(server, "one");
            three.getMetadata().put("title", "three");
            choose(activity, AudioPlayerTest.item(server, "one"), "add_to_queue");
            // Play next puts "two" ahead of "one", and the next add to queue appends "three" at
            // the end: "two one three".
            choose(activity, AudioPlayerTest.item(server, "two"), "play_next");
            choose(activity, three, "add_to_queue");
            AudioPlayerService service = ServiceController.of(new AudioPlayerService(), new Intent(app, AudioPlayerService.class)).create().startCommand(0, 1).get();
            assertEquals("two one three", titles(service.getQueue()));

            service.play();
            assertEquals("two", service.getCurrentAudioItem().getTitle());
            // Jumping to "three" sends the current "two" to the history, while the skipped "one"
            // stays in the queue.
            service.playItem(service.getQueue().get(1), false);
            assertEquals("three", service.getCurrentAudioItem().getTitle());
            assertEquals("one", titles(service.getQueue()));
            assertEquals("two", titles(service.getHistory()));
            // early in an item, previous goes back to the last one played
            service.skipToPrevious();
            assertEquals("two", service.getCurrentAudioItem().getTitle());
            // Going back puts "three" ahead of "one" again.
            assertEquals("three one", titles(service.getQueue()));

            // With the queue cleared, skipping from "two" leaves no current item, and the history
            // holds "two" once.
            service.clearQueue();
            service.skipToNext();
            assertNull(service.getCurrentAudioItem());
            assertEquals("two", titles(service.getHistory()));
        } finally {
            server.stop();
        }
    }
}
