package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stubs.server.ContentServer;

/** The content stand-in on the port the config names (waiting while another test holds it), and a wait for the app's answers. */
final class AccountStandIn {

    private AccountStandIn() {
    }

    static ContentServer start() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                ContentServer server = new ContentServer(new File("src/test/resources/content"), 8089);
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper (where the app's network answers arrive) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
