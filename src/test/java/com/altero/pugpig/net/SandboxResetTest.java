/*
 * Checks SandboxReset across three simulated process starts over the same files and cache folders.
 * The first start renames each file it does not keep with a .KGSandboxReset suffix. The second
 * deletes the marked files and writes KGSandboxReset.done. The third leaves a newly made file
 * alone. Each new process is simulated by clearing the shared instance by reflection.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SandboxResetTest {

    @Test
    public void anEarlierAppsFilesAreMarkedAtTheFirstStartAndDeletedAtTheNextOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File files = context.getFilesDir();
        File old = new File(files, "old.db");
        // PPSettings must survive every start, unlike old.db in the files folder and KGold in the
        // cache folder.
        File kept = new File(files, "PPSettings");
        File oldCache = new File(context.getCacheDir(), "KGold");
        assertTrue(old.createNewFile() && kept.createNewFile() && oldCache.createNewFile());

        SandboxReset.sharedInstance().onApplicationCreate(context);
        assertFalse(old.exists());
        assertTrue(new File(files, "old.db.KGSandboxReset").exists());
        assertTrue(new File(context.getCacheDir(), "KGold.KGSandboxReset").exists());
        assertTrue(kept.exists());

        // the next start (a new process) deletes what was marked, once
        nextProcess();
        SandboxReset.sharedInstance().onApplicationCreate(context);
        File done = new File(files, "KGSandboxReset.done");
        // The deletion may finish after onApplicationCreate returns, so the test polls up to 100
        // times at 20 ms, about 2 seconds, for the done marker.
        for (int i = 0; i < 100 && !done.exists(); i++)
            Thread.sleep(20);
        assertFalse(new File(files, "old.db.KGSandboxReset").exists());
        assertFalse(new File(context.getCacheDir(), "KGold.KGSandboxReset").exists());

        File later = new File(files, "later.db");
        assertTrue(later.createNewFile());
        nextProcess();
        SandboxReset.sharedInstance().onApplicationCreate(context);
        assertTrue(later.exists() && kept.exists());
    }

    /**
     * Setting the static sharedInstance field to null makes the next sharedInstance() call build a
     * fresh object, as a new process would.
     */
    private static void nextProcess() throws Exception {
        Field instance = SandboxReset.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
