package com.altero.pugpig.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebAudioPlayerTest {

    @Test
    public void pageDrivesTheNotificationAndHeadsetAndMediaButtonsDriveThePage() throws Exception {
        Application app = AppHost.start();
        WebView web = AudioWebHolder.getWebView(app);
        assertEquals("file:///android_asset/audioplayer/index.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // the page reports the track it moved to through its bridge
        Object bridge = shadowOf(web).getJavascriptInterface("PlayerCallbacks");
        bridge.getClass().getMethod("onPlayerState", int.class, String.class).invoke(bridge, AudioWebHolder.STATE_TRACK_CHANGED,
                "{\"playlistId\":\"12 December 2026\",\"track\":{\"name\":\"Story\",\"flyTitle\":\"Weekend\",\"page\":0}}");
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        // a tap brings the app back to the front
        assertEquals(AppToFrontActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // the playlist the contents rendered into the page (renderPlaylist needs an open issue)
        Object holder = ReflectionHelpers.getStaticField(Class.forName(AudioWebHolder.class.getName() + "$InstanceHolder"), "instance");
        ReflectionHelpers.setField(holder, "currentPlaylist", new AudioPlaylist("12 December 2026", null));
        ServiceController.of(new AudioMonitoringService(), null).create();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:AUDIO.pause()", shadowOf(web).getLastLoadedUrl());

        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals("javascript:AUDIO.next()", shadowOf(web).getLastLoadedUrl());
    }
}
