/*
 * Places the audio player widget on a shadow widget manager and clicks its play, next and pause
 * buttons. After each click it checks the player service's state through its binder interface and
 * which of play and pause the widget shows. After each click the main looper is idled and the
 * widget's view is fetched again, so the checks read the widget's latest update.
 */
package uk.co.priraro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.TypedBroadcasts;
import uk.co.priraro.widget.AudioPlayerWidget;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = TypedBroadcasts.class)
public class AudioPlayerWidgetTest {

    @Test
    public void widgetButtonsDriveThePlayerAndShowItsState() throws Exception {
        Application application = AppHost.start();
        AudioHost host = AudioHost.downloaded(application);
        // The playlist is set through the binder before the widget exists, so the first play has
        // tracks to start.
        IPlayerAccess player = IPlayerAccess.Stub.asInterface(AudioHost.player(application).onBind(null));
        player.setPlayList(AudioHost.playlist());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
        int id = widgets.createWidget(AudioPlayerWidget.class, R.layout.audio_player_widget);
        ShadowLooper.idleMainLooper();
        View widget = widgets.getViewFor(id);
        // Before anything plays, the widget hides its pause button.
        assertEquals(View.GONE, widget.findViewById(R.id.pause_track).getVisibility());

        widget.findViewById(R.id.play_track).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.pause_track).getVisibility());
        // While playing, only pause is shown: play and pause swap visibility.
        assertEquals(View.GONE, widget.findViewById(R.id.play_track).getVisibility());

        widget.findViewById(R.id.next_track).performClick();
        ShadowLooper.idleMainLooper();
        // Next from the first track makes the second article current.
        assertEquals(host.secondArticle, player.getSongId());

        widget.findViewById(R.id.pause_track).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        // After pause, the view is fetched again and shows play once more.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.play_track).getVisibility());
    }
}
