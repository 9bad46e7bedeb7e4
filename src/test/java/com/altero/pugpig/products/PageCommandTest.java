package com.altero.pugpig.products;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.ui.PagedDocControlEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PageCommandTest {

    @Test
    public void pageCommandsReachTheirHandlersThroughTheBridge() throws Exception {
        DocumentViewController reader = ReaderHost.open("reader/opds.xml", "issue.reader");
        PagedDocControlEx page = reader.pageControl().innerPagedDocControlEx();
        // The query string tide=high is logged verbatim after the event name.
        reader.documentDidExecuteCommand(page, new URL("pugpig://trackAnalyticsEvent?tide=high"));
        reader.documentDidExecuteCommand(page, new URL("pugpig://buyCurrentIssue"));
        // Handlers may post work to the main thread, so the looper is idled before the log is
        // read.
        ReaderHost.idle(50);
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "KGLogAnalytics.log");
        // the analytics log of Config.plist records what each handler did
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("EVENT: CustomHTMLInteraction - tide=high"));
        // The issue name in this entry is the open document's name, 26 December 2026.
        assertTrue(text.contains("EVENT: SingleIssueClicked: 26 December 2026"));
        // the store sells nothing here: the issue stays unbought
        assertFalse(reader._currentDocument.isPurchased());
    }
}
