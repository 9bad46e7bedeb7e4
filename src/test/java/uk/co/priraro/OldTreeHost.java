package uk.co.priraro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.ContentServer;
import uk.co.priraro.api.Intents;
import uk.co.priraro.receiver.LibraryManifestReceiver;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.service.LowPriorityIntentService;

/**
 * The older tree's feed server and its services as a device runs them: the files of
 * content/digitaleditions are served by the stand-in from a copy whose addresses name the
 * stand-in's port, and the server setting of api.Intents points at it; started services are run
 * until none is left.
 */
public final class OldTreeHost {

    private OldTreeHost() {
    }

    /** A service started while bound is the bound instance, as on a device. */
    private static final Map<String, Service> bound = new HashMap<>();

    /** A device hands a service a copy of the started intent: a starter's later changes to its own do not reach it. */
    @org.robolectric.annotation.Implements(className = org.robolectric.shadows.ShadowContextImpl.CLASS_NAME)
    public static class CopiedStart extends org.robolectric.shadows.ShadowContextImpl {
        @Override
        @org.robolectric.annotation.Implementation
        protected android.content.ComponentName startService(Intent service) {
            return super.startService(new Intent(service));
        }
    }

    /** The served folder of the last serve(). */
    public static Path served;

    public static ContentServer serve(Application application) throws Exception {
        Path dir = Files.createTempDirectory("content");
        served = dir.resolve("digitaleditions");
        bound.clear();
        ContentServer server = new ContentServer(dir.toFile(), 0);
        Path copy = Files.createDirectory(served);
        // the feed files only (audio zips, in a folder, name no address)
        for (File file : new File("src/test/resources/content/digitaleditions").listFiles(File::isFile)) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Files.write(copy.resolve(file.getName()), text.replace("http://127.0.0.1:8089/", server.baseURL()).getBytes(StandardCharsets.UTF_8));
        }
        // the library takes a cover under 100000 bytes for a broken download: one just above that
        // (a one-pixel JPEG, padded after its end so it still decodes)
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Files.write(copy.resolve("cover.jpg"), java.util.Arrays.copyOf(jpeg.toByteArray(), 100001));
        server.start();
        // services started before the setting existed (the start's token call) would ask the fixed host
        shadowOf(application).clearStartedServices();
        // Robolectric registers the manifest's receivers with their actions alone; this filter also
        // names the file scheme of the downloaded feeds.
        IntentFilter feeds = new IntentFilter();
        feeds.addAction(EconomistIntent.Actions.LIBRARY_DOWNLOADED);
        feeds.addAction(EconomistIntent.Actions.ARCHIVE_DOWNLOADED);
        feeds.addAction(EconomistIntent.Actions.BACK_ISSUE_DOWNLOADED);
        feeds.addDataScheme("file");
        application.registerReceiver(new LibraryManifestReceiver(), feeds);
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(Intents.SERVER_URL_PREFERENCE, server.baseURL() + "digitaleditions/").commit();
        bindable(application, new Intent(application, EditionDownloadManager.class));
        return server;
    }

    /** As AppHost does for APIService: a bound service answers this intent with its own binder. */
    @SuppressWarnings("unchecked")
    public static void bindable(Application application, Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type).create().get();
        bound.put(type.getName(), service);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs the started services and delivered broadcasts, with threads' answers, until all is quiet. */
    public static void settle(Application application) throws Exception {
        for (int quiet = 0; quiet < 6; ) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(application).getNextStartedService();
            if (next == null) {
                quiet++;
                Thread.sleep(50);
                continue;
            }
            quiet = 0;
            run(next);
        }
        // Splash waits 1.5 s before it goes on
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** An intent service handles its intent on a worker thread, as on a device, while the main looper runs. */
    public static void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = bound.containsKey(name) ? bound.get(name) : ServiceController.of((Service) Class.forName(name).newInstance(), intent).create().get();
        Class<?> base = service instanceof IntentService ? IntentService.class : service instanceof LowPriorityIntentService ? LowPriorityIntentService.class : null;
        if (base == null) {
            service.onStartCommand(intent, 0, 1);
            return;
        }
        Method handle = base.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, intent);
            } catch (Exception e) {
                failure.set(e.getCause());
            }
        });
        worker.start();
        while (worker.isAlive()) {
            ShadowLooper.idleMainLooper();
            worker.join(10);
        }
        if (failure.get() != null)
            throw new AssertionError(intent.toString(), failure.get());
    }
}
