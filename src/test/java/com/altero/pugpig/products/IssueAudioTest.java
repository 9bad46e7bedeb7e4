package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.PopupWindow;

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
        ServiceController<AudioPlayerService> controller = ServiceController.of(new AudioPlayerService(), null).create();

        // the toolbar's audio icon offers the page's two audio enclosures; "play now" queues them and starts the first
        assertTrue(reader.handleIconClick("audioarticle"));
        PopupWindow actions = shadowOf(app).getLatestPopupWindow();
        actions.getContentView().findViewById(ResourceUtil.getId("play_now")).performClick();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.getComponent().getClassName().equals(AudioPlayerService.class.getName())) controller.withIntent(start).startCommand(0, 1);
        }
        AudioPlayerService player = controller.get();
        assertEquals("one", player.getCurrentAudioItem().getTitle());
        assertEquals("Audio issue \u2014 Leaders", player.getCurrentAudioItem().getSubtitle());
        assertEquals("two", player.getQueue().get(0).getTitle());
        // the first plays to its end and the second follows
        ReaderHost.idleUntil(() -> !player.getHistory().isEmpty());
        assertEquals("one", player.getHistory().get(0).getTitle());
    }
}
