package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PromoSlotsTest {

    @Test
    public void feedsPromosShowInTheStorefrontWithTheirImagesAndRunTheirLinks() throws Exception {
        AppHost.start();
        // the feed names its promo list; the list names its images by full address (the stand-in's port)
        Path dir = Files.createTempDirectory("promo");
        // Port 0 lets the server pick a free port, which is why the promo image URL is built from
        // baseURL after the server starts.
        ContentServer server = new ContentServer(dir.toFile(), 0);
        server.start();
        try {
            String feed = new String(Files.readAllBytes(Paths.get("src/test/resources/content/opds.xml")), StandardCharsets.UTF_8);
            // The promos link is inserted right after the first </updated> of the sample feed.
            Files.write(dir.resolve("opds.xml"), feed.replaceFirst("</updated>", "</updated><link rel=\"http://type.pugpig.com/things/promos\" href=\"promos.json\" dcterms:modified=\"2026-12-19T06:00:00Z\"/>").getBytes(StandardCharsets.UTF_8));
            Files.copy(Paths.get("src/test/resources/content/covers/2026-12-12.png"), dir.resolve("promo.png"));
            // Both promos share this image fragment: one image URL, a 64x32 dimension and a 64x32
            // layout.
            String image = "\"images.url\": [\"" + server.baseURL() + "promo.png\"], \"images.dimensions\": [\"64x32\"], \"layout\": \"64x32\"";
            // Two hero promos are defined: top is generic with a search link, and members is
            // private with rank 0.
            Files.write(dir.resolve("promos.json"), ("{\"top\": {\"placement\": \"hero\", \"promo_type\": \"generic\", \"link\": \"pugpig://search\", " + image + "},"
                    + " \"members\": {\"placement\": \"hero\", \"promo_type\": \"private\", \"rank\": 0, " + image + "}}").getBytes(StandardCharsets.UTF_8));
            // Replacing the configured endpoints with just this feed leaves the app a single feed
            // to use.
            PPConfig.sharedConfig().endpoints().clear();
            PPConfig.sharedConfig().endpoints().add(Dictionary.withObjectsAndKeys("Promos", "Name", server.baseURL() + "opds.xml", "URL"));

            DocumentPickerViewController screen = (DocumentPickerViewController) Storefront.launch();
            // A long idle lets the feed, the promo list and the image load before the slot is
            // read.
            Storefront.idle(1000);
            PPDocumentPicker picker = screen.findViewById(R.id.documentPicker);
            // the members-only promo ranks first but shows only to subscribers
            PromoSlot hero = picker.heroPromo();
            assertEquals("top", hero.identifier());
            // A non-null bitmap shows that the image fetched from the server URL was decoded into
            // the slot.
            assertNotNull(((BitmapDrawable) ((ImageView) hero.findViewById(R.id.promoImage)).getDrawable()).getBitmap());

            assertTrue(hero.performClick());
            Storefront.idle(200);
            // The click's effect is seen as the next activity the app started, checked by class
            // name.
            assertEquals(GlobalSearchViewController.class.getName(), shadowOf(screen.getApplication()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
