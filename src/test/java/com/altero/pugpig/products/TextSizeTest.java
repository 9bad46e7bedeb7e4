/*
 * Checks the reader's text size slider and night mode toggle against the page's WebView. The
 * slider's maximum is one less than the number of configured font sizes, so each step indexes one
 * size. Moving the slider to step 2 must store index 2 as the content font size and apply a size
 * of 2.0 to the page through evaluated JavaScript. The night mode icon must then add the night
 * mode class to the page body.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.SeekBar;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TextSizeTest {

    @Test
    public void textSizeAndNightModeApplyToThePages() throws Exception {
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        Menu menu = ((PPToolbar) reader.findViewById(com.altero.pugpig.products.lib.R.id.documentToolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(com.altero.pugpig.products.lib.R.drawable.textsize, 0));
        ReaderHost.idle(5);
        SeekBar slider = reader.findViewById(com.altero.pugpig.products.lib.R.id.text_resize_seekbar);
        assertEquals(PPConfig.sharedConfig().fontSizes().size() - 1, slider.getMax());

        // The slider's listener is called directly with fromUser true, as a drag would call it,
        // rather than setting progress on the slider.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 2, true);
        ReaderHost.idle(50);
        assertEquals(2, PugpigProducts.contentFontSize());
        // the third configured size, applied to the page on screen by script
        assertEquals(2.0f, reader.pageControl().fontSize(), 0);
        // The script scales the root font to the size times 100 percent, so the third size, 2.0,
        // gives 200%.
        assertEquals("document.documentElement.style.fontSize = (2.000000*100) + '%';",
                shadowOf((android.webkit.WebView) reader.pageControl().innerPagedDocControlEx().currentPageView()).getLastEvaluatedJavascript());

        assertTrue(reader.handleIconClick("nightmodetoggle"));
        ReaderHost.idle(50);
        // Only the start of the last evaluated script is compared, so any statements that follow
        // the class list call do not affect the check.
        assertTrue(shadowOf((android.webkit.WebView) reader.pageControl().innerPagedDocControlEx().currentPageView()).getLastEvaluatedJavascript()
                .startsWith("document.body.classList.add('pp-is-android', 'pp-is-nightmode', 'pp-is-phone');"));
    }
}
