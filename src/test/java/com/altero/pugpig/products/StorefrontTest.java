/*
 * Runs the storefront against a local content server that serves one feed. Launching must land on
 * the document picker, with the account screen opened on top. The picker's toolbar icons, issue
 * list, covers and gating are then checked. Next, the test taps the paid issue's button, which
 * must open the reader without changing the issue's state. Finally it narrows the list through the
 * title search. Views are gathered by walking the decor view with collect, which sorts them by
 * tag.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;

import stubs.server.ContentServer;
import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StorefrontTest {

    @Test
    public void launcherListsTheFeedsIssuesWithCoversTitlesAndTheirGating() throws Exception {
        // Storefront.start clears the configured endpoints and adds one per feed given, so the
        // picker sees only this feed.
        ContentServer server = Storefront.start("opds.xml");
        try {
            Activity screen = Storefront.launch();
            assertTrue(screen instanceof DocumentPickerViewController);
            // the first storefront view shows the account screen to log in
            Storefront.idle(2000);
            assertTrue(ReaderHost.showNext() instanceof com.altero.pugpig.products.settings.AccountViewController);
            // the toolbar takes the picker's icons (theme prefix Picker.Toolbar); global search waits for a searchable issue
            android.view.Menu menu = ((PPToolbar) screen.findViewById(R.id.documentPickerToolbar)).getMenu();
            ArrayList<String> icons = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) icons.add(menu.getItem(i).getTitle().toString());
            // The titles are compared as one joined string, so both their order and their count
            // must match.
            assertEquals("[Search, Scrapbook, Account, Settings]", icons.toString());
            ArrayList<Document> listed = ((PPDocumentPicker) screen.findViewById(R.id.documentPicker)).documents();
            assertEquals(3, listed.size());
            ArrayList<String> texts = new ArrayList<>();
            ArrayList<ImageView> covers = new ArrayList<>();
            ArrayList<View> buttons = new ArrayList<>();
            collect(screen.getWindow().getDecorView(), texts, covers, buttons);
            for (Document doc : listed) {
                assertTrue(texts.contains(doc.name()));
                // the feed's buy link keeps the issue paid until bought; acquisition links are free
                assertEquals(doc.name().startsWith("19 "), doc.requiresAuthorisation());
                assertFalse(doc.isPurchased());
            }
            // Each of the three listed issues must have exactly one tagged cover, and each cover
            // must hold a decoded bitmap, not just a placeholder drawable.
            assertEquals(3, covers.size());
            for (ImageView cover : covers)
                assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());

            // the paid issue's button takes the reader to it (where its paywall shows) without downloading it
            Document paid = listed.get(0);
            PPDocumentPicker picker = screen.findViewById(R.id.documentPicker);
            // The first listed document is taken as the paid one; only the button whose view maps
            // back to that same Document instance is clicked.
            for (View button : buttons)
                if (picker.documentForView(button) == paid)
                    button.performClick();
            Storefront.idle(1000);
            assertEquals(DocumentViewController.class.getName(), shadowOf(screen.getApplication()).getNextStartedActivity().getComponent().getClassName());
            // A state of 0 and no authorisation show that the tap opened the reader without
            // downloading or unlocking the issue.
            assertEquals(0, paid.state());
            assertFalse(paid.hasAuthorisation());

            // the toolbar's search icon opens the title search, which narrows the list (case-insensitive)
            PPSearchToolbar search = screen.findViewById(R.id.searchToolbar);
            assertEquals(View.GONE, search.getVisibility());
            // The search toolbar stays gone until the search icon's menu action runs;
            // performIdentifierAction returns true only if the item was handled.
            assertTrue(menu.performIdentifierAction(R.drawable.search, 0));
            assertEquals(View.VISIBLE, search.getVisibility());
            // "12 dec" can match "12 December 2026" only if matching ignores case, so exactly one
            // document is left after the idle.
            search.setSearchText("12 dec");
            Storefront.idle(1000);
            assertEquals(1, picker.documents().size());
            assertEquals("12 December 2026", ((Document) picker.documents().get(0)).name());
        } finally {
            // Stopping the server in finally runs even when an assertion fails, so the server is
            // never left running.
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. Each TextView's text goes to texts, any view tagged Integer 10
     * goes to buttons, and any ImageView tagged Integer 2 with a drawable goes to covers. A view
     * can land in more than one list. Tags are compared with Integer.equals, so a null or
     * non-Integer tag simply does not match.
     */
    private static void collect(View view, ArrayList<String> texts, ArrayList<ImageView> covers, ArrayList<View> buttons) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (Integer.valueOf(10).equals(view.getTag()))
            buttons.add(view);
        if (view instanceof ImageView && Integer.valueOf(2).equals(view.getTag()) && ((ImageView) view).getDrawable() != null)
            covers.add((ImageView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, covers, buttons);
    }
}
