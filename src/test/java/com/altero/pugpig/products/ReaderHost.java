package com.altero.pugpig.products;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

/**
 * Test host for the reader: starts the app, lists a feed of the content stand-in through the
 * app's DocumentManager, downloads one edition with the app's own Document classes and opens it
 * through AppDelegate.openDocument, showing the screen that call starts.
 */
final class ReaderHost {

    static ContentServer server;

    private ReaderHost() {
    }

    /** Feed "opds.xml" (storefront sample) or "reader/opds.xml" (two pages, the second protected). */
    static Document download(String feed, String uuid) throws Exception {
        server = new ContentServer(new File("src/test/resources/content"), 0);
        server.start();
        AppHost.start();
        list(feed);
        Document document = DocumentManager.sharedManager().documentWithUuid(uuid);
        PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
        idleUntil(() -> document.state() == 5);
        return document;
    }

    /** Lists (or refreshes) the feed's documents, as the app does on each OPDS refresh. */
    static void list(String feed) throws Exception {
        final int[] count = {-1};
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(new URL(server.baseURL() + feed), true, (n, e) -> count[0] = n);
        idleUntil(() -> count[0] >= 0);
    }

    static DocumentViewController open(String feed, String uuid) throws Exception {
        Document document = download(feed, uuid);
        ((AppDelegate) Application.delegate()).openDocument(document);
        return (DocumentViewController) showNext();
    }

    /** Shows the screen the app started last, as the system would. */
    static Activity showNext() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle(20);
        return screen;
    }

    static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Runs the frames of running scrolls and slides in the screen, as drawing would run them. */
    static void frames(android.view.View root) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            idle(1);
            computeScroll(root);
        }
    }

    private static void computeScroll(android.view.View view) {
        view.computeScroll();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                computeScroll(((android.view.ViewGroup) view).getChildAt(i));
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(1);
        }
    }
}
