package uk.co.priraro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stubs.server.ContentServer;

/**
 * The start command (README): taps the launcher icon in Robolectric, the app's host here. It starts
 * the content stand-in on 127.0.0.1:8089 (the feed of assets/Config.plist) with the sample content,
 * starts the manifest's MAIN/LAUNCHER activity, follows each screen the app starts, and prints what
 * the last one shows. Not part of the test run: `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Launch {

    @Test
    public void launch() throws Exception {
        ContentServer server = new ContentServer(new File("src/test/resources/content"), 8089);
        server.start();
        try {
            Application application = AppHost.start();
            Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Activity screen = null;
            for (int step = 0; intent != null && step < 6; step++) {
                System.out.println("screen: " + intent.getComponent().getClassName());
                try {
                    screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                } catch (RuntimeException failed) {
                    System.out.println("could not show it: " + failed);
                    return;
                }
                for (int i = 0; i < 50; i++) {
                    ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                    Thread.sleep(20);
                }
                intent = shadowOf(application).getNextStartedActivity();
            }
            System.out.println("shows:");
            print(screen.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
