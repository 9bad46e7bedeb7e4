/*
 * Checks the player from its screen and from its notification. A PlayerFragment for the edition is
 * attached to a bare activity, and its buttons play, skip and seek the shared player service.
 * Hiding and pausing the screen while playing shows a notification, whose service's pause and play
 * actions drive the same player. The service comes from AudioHost.player, so the fragment's
 * binding and the test's IPlayerAccess reach one instance, and every assertion reads its state
 * through that interface.
 */
package uk.co.priraro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.TypedBroadcasts;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = TypedBroadcasts.class)
public class PlayerTest {

    @Test
    public void playsSkipsPausesAndSeeksFromTheScreenAndTheNotification() throws Exception {
        Application application = AppHost.start();
        AudioHost host = AudioHost.downloaded(application);
        PlayerService service = AudioHost.player(application);
        IPlayerAccess player = IPlayerAccess.Stub.asInterface(service.onBind(null));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlayerFragment screen = new PlayerFragment("" + host.editionId);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        // a tap before the screen is connected to the player service does nothing
        screen.getView().findViewById(R.id.audio_player_btn_play_pause).performClick();
        ShadowLooper.idleMainLooper();
        // the edition's playlist is loaded with its first track, not yet playing
        assertEquals(2, player.getPlaylistSize());
        assertEquals(host.firstArticle, player.getSongId());
        assertFalse(player.isPlaying());

        View view = screen.getView();
        view.findViewById(R.id.audio_player_btn_play_pause).performClick();
        assertTrue(player.isPlaying());
        view.findViewById(R.id.audio_player_btn_next).performClick();
        assertEquals(host.secondArticle, player.getSongId());
        assertTrue(player.isPlaying());
        // On the last track the next button is INVISIBLE, which keeps its space in the layout,
        // unlike GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.audio_player_btn_next).getVisibility());
        player.scrollTo(400);
        ShadowLooper.idleMainLooper();
        // The seek is applied once the looper runs; with one-second tracks, 400 ms is inside the
        // song.
        assertEquals(400, player.getCurrentPositionInSong());
        // Previous from the second track at 400 ms goes to the first track, not back to the start
        // of the second.
        view.findViewById(R.id.audio_player_btn_previous).performClick();
        assertEquals(host.firstArticle, player.getSongId());
        // playArticle returns true for an article in the playlist and makes it the current song.
        assertTrue(player.playArticle(host.secondArticle));
        assertEquals(host.secondArticle, player.getSongId());

        // leaving the screen while playing shows the player notification; its buttons drive the player
        activity.getSupportFragmentManager().beginTransaction().hide(screen).commitNow();
        // Hiding the fragment does not call onPause, so it is called directly; the notification is
        // then posted under R.id.notification_icon.
        screen.onPause();
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(R.id.notification_icon));
        // The screen must have asked for the notification service, which is found by its class
        // among the started services.
        assertTrue(shadowOf(application).getAllStartedServices().stream()
                .anyMatch(started -> NotificationPlayerService.class.getName().equals(started.getComponent().getClassName())));
        // Because a start is only recorded, the service is created by hand and its commands are
        // delivered with onStartCommand; 2 and 3 serve only as distinct start ids.
        NotificationPlayerService controls = ServiceController.of(new NotificationPlayerService(), null).create().get();
        ShadowLooper.idleMainLooper();
        controls.onStartCommand(new Intent(application, NotificationPlayerService.class).setAction(NotificationPlayerService.ACTION_PAUSE), 0, 2);
        assertTrue(player.isPaused());
        // Pausing from the notification also removes the notification, as the null lookup checks.
        assertNull(shadowOf(notifications).getNotification(R.id.notification_icon));
        controls.onStartCommand(new Intent(application, NotificationPlayerService.class).setAction(NotificationPlayerService.ACTION_PLAY), 0, 3);
        // Play from the notification resumes the same player the screen drove.
        assertTrue(player.isPlaying());
    }
}
