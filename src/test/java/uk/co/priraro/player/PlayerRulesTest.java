/*
 * Drives the player service through its binder interface to check playback rules at the playlist's
 * edges. It covers previous on the first song, pausing when audio becomes noisy, moving on when a
 * song finishes, stopping after the last song, and restarting from the first. A callback records
 * each event the service reports as a string, so the order of events across both song completions
 * is compared in one assertion.
 */
package uk.co.priraro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.AppHost;
import uk.co.priraro.TypedBroadcasts;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = TypedBroadcasts.class)
public class PlayerRulesTest {

    @Test
    public void previousStaysOnTheFirstSongAndTheLastSongEndsPlayback() throws Exception {
        Application application = AppHost.start();
        AudioHost host = AudioHost.downloaded(application);
        IPlayerAccess player = IPlayerAccess.Stub.asInterface(AudioHost.player(application).onBind(null));
        List<String> events = new ArrayList<>();
        // The callback is set before the playlist, so events are recorded from the first play; the
        // list is cleared before the completion checks.
        player.setCallback(new IPlayerResponse.Stub() {
            public void isStarted() { events.add("started"); }
            public void isPaused() { events.add("paused"); }
            public void isStopped() { events.add("stopped"); }
            public void isReset() { events.add("reset"); }
            public void isCompleted() { events.add("completed"); }
            public void nextSong() { events.add("next"); }
            public void previousSong() { events.add("previous"); }
            public void onSongLoaded(int position) { events.add("loaded " + position); }
        });
        player.setPlayList(AudioHost.playlist());
        player.play();

        // previous at the first song plays it again from its start
        assertTrue(player.isFirstSong());
        // The seek takes effect once the main looper runs, which gives previous a position past
        // the start to reset.
        player.scrollTo(400);
        ShadowLooper.idleMainLooper();
        player.loadPrevious();
        // Previous on the first song seeks to 0 and keeps playing the same song instead of
        // stopping.
        assertEquals(0, player.getCurrentPositionInSong());
        assertEquals(host.firstArticle, player.getSongId());
        assertTrue(player.isPlaying());
        assertTrue(player.isFirstSong());

        // headphones pulled out: playback pauses
        application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPaused());
        player.play();

        // a finished song goes on to the next; the last one ends playback
        events.clear();
        // Each track lasts 1000 ms under AudioHost.player, so one second of looper time finishes
        // the first track and starts the second.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(host.secondArticle, player.getSongId());
        assertTrue(player.isPlaying());
        assertTrue(player.isLastSong());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(player.isPlaying());
        // Traced: the first song completes, next is reported, the player resets, song 1 loads and
        // starts; when it completes only reset follows, with no next, as it was the last.
        assertEquals("[completed, next, reset, loaded 1, started, completed, reset]", events.toString());

        // play after the end, or after a pause and a stop, starts the first song again
        player.play();
        assertTrue(player.isPlaying());
        assertEquals(host.firstArticle, player.getSongId());
        player.pause();
        player.stop();
        player.play();
        // After pause, stop and play, only playing is checked, not which song is current.
        assertTrue(player.isPlaying());
    }
}
