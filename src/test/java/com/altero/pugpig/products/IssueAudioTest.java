/*
 * Checks the reader toolbar's audio icon end to end. Its popup offers play now, play next and add
 * to queue, and play now sends a start intent to AudioPlayerService. The service then plays the
 * page's first audio item and queues the second. A ServiceController builds the service so that
 * the intents the app starts can be delivered to it by hand.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IssueAudioTest {

    @Test
    public void theAudioIconPlaysThePagesAudioInThePlayer() throws Exception {
        DocumentViewController reader = ReaderHost.open("audio/opds.xml", "issue.audio");
        Application app = RuntimeEnvironment.getApplication();
        // Started services are only recorded under Robolectric, so this controller receives the
        // captured start intents below.
        ServiceController<AudioPlayerService> controller = ServiceController.of(new AudioPlayerService(), null).create();

        // the toolbar's audio icon, shown for a page with audio, offers the page's two audio enclosures; "play now" queues them and starts the first
        Menu menu = ((PPToolbar) reader.findViewById(R.id.documentToolbar)).getMenu();
        assertTrue(menu.findItem(R.drawable.audio).isVisible());
        // The drawable resource id serves as the menu item id, as in findItem above, and the call
        // returns true only when the item's action was handled.
        assertTrue(menu.performIdentifierAction(R.drawable.audio, 0));
        PopupWindow actions = shadowOf(app).getLatestPopupWindow();
        // The three labels are joined into one string so that a mismatch shows all of them at
        // once.
        assertEquals("Play article now, Play article next, Add article to queue", text(actions, "play_now") + ", " + text(actions, "play_next") + ", " + text(actions, "add_to_queue"));
        actions.getContentView().findViewById(ResourceUtil.getId("play_now")).performClick();
        // Drains every recorded service start and delivers only those aimed at AudioPlayerService,
        // with flags 0 and start id 1.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.getComponent().getClassName().equals(AudioPlayerService.class.getName())) controller.withIntent(start).startCommand(0, 1);
        }
        AudioPlayerService player = controller.get();
        // The current item is the first enclosure, its subtitle joins the issue name and the
        // section with an em dash, and the head of the queue is the second enclosure.
        assertEquals("one", player.getCurrentAudioItem().getTitle());
        assertEquals("Audio issue \u2014 Leaders", player.getCurrentAudioItem().getSubtitle());
        assertEquals("two", player.getQueue().get(0).getTitle());
        // the first plays to its end and the second follows
        ReaderHost.idleUntil(() -> !player.getHistory().isEmpty());
        assertEquals("one", player.getHistory().get(0).getTitle());
    }

    /**
     * Reads a popup button's label, with the view id looked up by name through ResourceUtil.
     */
    private static CharSequence text(PopupWindow actions, String button) {
        return ((TextView) actions.getContentView().findViewById(ResourceUtil.getId(button))).getText();
    }
}
