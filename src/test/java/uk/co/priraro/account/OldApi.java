package uk.co.priraro.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.altero.pugpig.net.auth.AccountStandIn;
import com.priraro.httpservice.HttpService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.Arrays;

import stubs.server.ContentServer;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.service.AudioDownloadManager;
import uk.co.priraro.service.EditionDownloadManager;

/**
 * Test host for the older tree's account jobs: the stand-in server over a data folder on the port of
 * the app's server setting, and the app's HttpService requests run as the service would.
 */
final class OldApi {

    private OldApi() {
    }

    /**
     * Also as on a device: the app's own services answer binds with their binders, and the PBE
     * cipher of the stored password comes from Bouncy Castle (the JDK's refuses its 2-byte salt).
     */
    static ContentServer start(Application app, File root) throws Exception {
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        for (Class<? extends Service> service : Arrays.asList(EditionDownloadManager.class, AudioDownloadManager.class)) {
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    Robolectric.buildService(service, intent).create().get().onBind(intent));
        }
        return AccountStandIn.start(root);
    }

    /** A form POST straight to the stand-in (test set-up, as another device of the user would); returns the body. */
    static String post(ContentServer server, String call, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseURL() + "digitaleditions/api/" + call).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The subscriber refresh the app runs at its start, run to its end with only its own requests queued. */
    static void refresh(Application app) throws Exception {
        shadowOf(app).clearStartedServices();
        ((SubscriberManager) app).refresh();
        run(app);
    }

    /** Runs the started HttpService requests, and the ping threads and main-thread results they bring, until all is quiet. */
    static void run(Application app) throws Exception {
        Method handle = HttpService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (int quiet = 0; quiet < 20; ) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(HttpService.class.getName())) {
                handle.invoke(Robolectric.buildService(HttpService.class, next).create().get(), next);
                quiet = 0;
            } else if (next == null) {
                Thread.sleep(50);
                quiet++;
            }
        }
    }
}
