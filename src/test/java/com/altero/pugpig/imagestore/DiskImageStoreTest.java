/*
 * Checks that a saved page image reaches disk under the name snap, page number and name, for
 * example snap-2-thumb.jpg. A fresh store on the same directory must find it, must not report an
 * unsaved page, and must delete the file on removal.
 */
package com.altero.pugpig.imagestore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiskImageStoreTest {

    @Test
    public void aSavedPageImageIsWrittenToDiskAndServedToTheNextStoreUntilRemoved() throws Exception {
        String dir = Files.createTempDirectory("snaps").toString();
        DiskImageStore store = new DiskImageStore(dir);
        store.saveImage(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), 2, "thumb");
        File snap = new File(dir, "snap-2-thumb.jpg");
        // Waits up to 100 × 20 ms, two seconds in all, for the file to appear. A write that
        // completes after saveImage returns still passes.
        for (int i = 0; i < 100 && !snap.isFile(); i++)
            Thread.sleep(20);
        assertTrue(snap.isFile());

        DiskImageStore reopened = new DiskImageStore(dir);
        assertTrue(reopened.hasImageForPageNumber(2, "thumb"));
        assertFalse(reopened.hasImageForPageNumber(3, "thumb"));
        assertNotNull(reopened.imageForPageNumber(2, "thumb"));

        reopened.removeImagesForPageNumber(2);
        assertFalse(snap.exists());
    }
}
