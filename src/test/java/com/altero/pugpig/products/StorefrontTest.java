package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPDocumentPicker;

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
        ContentServer server = Storefront.start("opds.xml");
        try {
            Activity screen = Storefront.launch();
            assertTrue(screen instanceof DocumentPickerViewController);
            ArrayList<Document> listed = ((PPDocumentPicker) screen.findViewById(R.id.documentPicker)).documents();
            assertEquals(3, listed.size());
            ArrayList<String> texts = new ArrayList<>();
            ArrayList<ImageView> covers = new ArrayList<>();
            collect(screen.getWindow().getDecorView(), texts, covers);
            for (Document doc : listed) {
                assertTrue(texts.contains(doc.name()));
                // the feed's buy link keeps the issue paid until bought; acquisition links are free
                assertEquals(doc.name().startsWith("19 "), doc.requiresAuthorisation());
                assertFalse(doc.isPurchased());
            }
            assertEquals(3, covers.size());
            for (ImageView cover : covers)
                assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
        } finally {
            server.stop();
        }
    }

    private static void collect(View view, ArrayList<String> texts, ArrayList<ImageView> covers) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ImageView && Integer.valueOf(2).equals(view.getTag()) && ((ImageView) view).getDrawable() != null)
            covers.add((ImageView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, covers);
    }
}
