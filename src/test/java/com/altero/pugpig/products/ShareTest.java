/*
 * Checks that the reader's share icon starts a chooser whose wrapped send intent carries the page
 * title, the page link on the local content server, and a content URI for the page image. The
 * DeviceProviderQuery shadow is installed for this class. The test then reads the image back
 * through the content resolver to prove the URI serves a real 24-pixel-wide bitmap.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = DeviceProviderQuery.class)
public class ShareTest {

    @Test
    public void shareSendsThePageLinkAndItsImageThroughTheSharingProvider() throws Exception {
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        assertTrue(reader.handleIconClick("share"));
        // No idling happens first, so the share action must have recorded the chooser start by the
        // time the icon handler returns.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Leader") && text.contains("http://127.0.0.1/reader/leader"));
        // the page's "hero" image, copied for the chooser and served by the sharing provider
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://uk.co.priraro.pugpig.filesharing/shared-image.png", image.toString());
        // Decoding through the content resolver proves the URI resolves to real image bytes, not
        // just a well-formed string.
        Bitmap shared = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image));
        assertEquals(24, shared.getWidth());
    }
}
