/*
 * Downloads a queued audio item while a local content server runs, stops the server, then plays
 * the item to its end from a new service. The network is first marked connected and validated, and
 * the listeners are told of it. Available-offline is switched on before the track is added, and
 * await polls the download state until it reports 3. Playback then runs from a service built and
 * started by hand, and the item showing up in the history means it was played through.
 */
package com.altero.pugpigaudio.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.io.AudioPlayerCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AudioOfflineTest {

    @Test
    public void queuedAudioIsDownloadedAndPlaysWithoutTheServer() throws Exception {
        Application app = AppHost.start();
        // the device's network is validated, as a connected phone's is
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The network gets the internet and validated capabilities; the callbacks registered
        // earlier are then called directly, since setting the capabilities does not call them.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(connectivity.getActiveNetwork());
        // Port 0 takes any free port; item URLs come from server.baseURL(), so they follow
        // whichever port is chosen.
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        AudioItem one = AudioPlayerTest.item(server, "one");
        AudioPlayerCache.writeAvailableOffline(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlayerService.addTracks(activity, new ArrayList<>(Collections.singleton(one)), false, false);
        // The state sits in a one-element array because the lambda cannot assign a local variable;
        // the callback's last report is read on each round of await.
        int[] state = {AudioDownloadManager.STATE_NONE};
        AudioPlayerTest.await(() -> {
            AudioDownloadManager.stateForAudioItem(one, s -> state[0] = s);
            return state[0] == 3;
        });
        // With the server stopped before playback, the only source left for the item is the copy
        // downloaded before.
        server.stop();

        // The service is created without an intent and then given an explicit start intent with
        // start id 1, as the system would deliver it.
        ServiceController<AudioPlayerService> controller = ServiceController.of(new AudioPlayerService(), null).create();
        controller.withIntent(new Intent(app, AudioPlayerService.class)).startCommand(0, 1);
        controller.get().play();
        // played to its end: an unreadable source would stop with an error instead
        AudioPlayerTest.await(() -> !controller.get().getHistory().isEmpty());
        assertEquals("one", controller.get().getHistory().get(0).getTitle());
    }
}
