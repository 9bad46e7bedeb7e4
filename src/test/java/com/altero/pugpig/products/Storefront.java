package com.altero.pugpig.products;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

/**
 * Test host of the storefront jobs: starts the app, the content stand-in over the sample content
 * on a free port, and points Config.plist's feeds (as loaded) at it.
 */
final class Storefront {

    private Storefront() {
    }

    static ContentServer start(String... feeds) throws Exception {
        AppHost.start();
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
        endpoints.clear();
        for (String feed : feeds)
            endpoints.add(Dictionary.withObjectsAndKeys(feed, "Name", server.baseURL() + feed, "URL"));
        return server;
    }

    /** Taps the launcher and follows the screens the app starts; returns the last one. */
    static Activity launch() throws Exception {
        Application application = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity screen = null;
        for (int step = 0; intent != null && step < 6; step++) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle(1000);
            intent = shadowOf(application).getNextStartedActivity();
        }
        return screen;
    }

    /** Runs the main looper for the given time, letting the app's worker threads progress. */
    static void idle(int millis) throws InterruptedException {
        for (int i = 0; i < millis; i += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
