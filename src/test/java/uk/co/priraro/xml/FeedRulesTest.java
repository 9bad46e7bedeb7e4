/*
 * Checks two parsing rules. LibraryHandler throws SAXException for a feed that is not well-formed.
 * RegionMapper maps country codes to regions: lower-case "us" maps to NA, and null maps to UK.
 */
package uk.co.priraro.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import uk.co.priraro.util.RegionMapper;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    @Test
    public void malformedFeedIsRefusedWhole() {
        // The edition tag is never closed before </issue>, so the XML is not well-formed.
        byte[] feed = "<library><issue pubDate=\"20261219\"><edition region=\"UK\"></issue></library>".getBytes(StandardCharsets.ISO_8859_1);
        // Only the exception type is checked, not what was parsed before the error.
        assertThrows(SAXException.class, () -> new LibraryHandler("library", false).toContentProviderOperations(new ByteArrayInputStream(feed)));
    }

    @Test
    public void countriesMapToTheirRegionsAndTheRestToUK() {
        assertEquals(Region.NA, RegionMapper.getRegion("us"));
        assertEquals(Region.EU, RegionMapper.getRegion("PL"));
        assertEquals(Region.ME, RegionMapper.getRegion("KE"));
        assertEquals(Region.AP, RegionMapper.getRegion("JP"));
        assertEquals(Region.UK, RegionMapper.getRegion("GB"));
        // A null country code does not throw; it gives UK.
        assertEquals(Region.UK, RegionMapper.getRegion(null));
    }
}
