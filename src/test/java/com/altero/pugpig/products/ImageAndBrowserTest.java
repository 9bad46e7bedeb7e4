/*
 * Checks two routes out of a reader page. An image command opens the image viewer, which is filled
 * from the page script's reply, and a link click opens the in-app browser at that URL. The test
 * runs with DeviceProviderQuery installed, so provider lookups return the manifest's providers.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.PagedDocControlEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = DeviceProviderQuery.class)
public class ImageAndBrowserTest {

    @Test
    public void figureTapOpensTheImageViewerAndAWebLinkTheBrowser() throws Exception {
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        PagedDocControlEx page = reader.pageControl().innerPagedDocControlEx();
        android.webkit.WebView shown = (android.webkit.WebView) page.currentPageView();

        // The figure id fig1 comes from the command URL, and the viewer opens before its data
        // arrives.
        reader.documentDidExecuteCommand(page, new URL("pugpig://onImageClick/fig1"));
        ImageViewController viewer = (ImageViewController) ReaderHost.showNext();
        // the page's script answers with the figure's id, image, caption and credit
        URL image = ((com.altero.pugpig.datasource.DocumentExtendedDataSource) reader.pageControl().dataSource()).linkForPageNumber(0, "hero");
        // The reply is a quoted JSON string whose fields are separated by U+200B, with an empty
        // field at each end from the leading and trailing separators.
        shadowOf(shown).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\u200Bfig1\u200B" + image + "\u200BHigh tide\u200BSample\u200B\"");
        ReaderHost.idle(5);
        // One figure in the reply yields one viewer page, and that page's URL is the image link
        // passed in.
        assertEquals(1, viewer.numberOfPages());
        assertEquals(image, viewer.urlForPageNumber(0));

        // Config.plist keeps web links in the app's browser
        String link = ReaderHost.server.baseURL() + "reader/pages/briefing.html";
        reader.documentDidClickLink(page, new URL(link));
        BrowserViewController browser = (BrowserViewController) ReaderHost.showNext();
        // The browser's own web view is found by its type and must have loaded exactly the clicked
        // link.
        assertEquals(link, shadowOf(TableOfContentsTest.find(browser.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
    }
}
