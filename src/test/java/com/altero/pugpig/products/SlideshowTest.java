/*
 * Starts the app, routes the internal slideshow URI through the app delegate, and checks that the
 * next screen started is a SlideshowActivity whose pager adapter holds two pages.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.altero.pugpig.products.slideshow.SlideshowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SlideshowTest {

    @Test
    public void slideshowCommandShowsTheHelpImagesOfTheAssets() throws Exception {
        AppHost.start();
        assertTrue(((AppDelegate) com.altero.pugpig.app.Application.delegate()).routeInternalAppUri(Uri.parse("pugpig://slideshow")));
        // showNext builds the next activity that was started; the cast fails if any screen other
        // than the slideshow was started first.
        SlideshowActivity slideshow = (SlideshowActivity) ReaderHost.showNext();
        ViewPager pager = slideshow.findViewById(com.altero.pugpig.products.lib.R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
