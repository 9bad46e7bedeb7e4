/*
 * Checks how DocumentManager merges repeated OPDS feeds into its document list. Three feeds are
 * given in turn. The first adds two entries. The second adds one new entry, updates a changed one,
 * and drops both the unlisted entry and one of an unknown type. The third carries only a
 * tombstone. Helpers build the Atom and tombstone-namespaced XML and list documents by uuid.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.container.OPDSFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FeedMergeTest {

    @Test
    public void newEntriesAreAddedChangedOnesUpdatedUnlistedAndDeletedOnesRemoved() throws Exception {
        AppHost.start();
        DocumentManager manager = DocumentManager.sharedManager();
        // The acquisition/buy rel makes document b need authorisation, while the plain acquisition
        // rel leaves a free.
        assertEquals(2, manager.addDocumentsFromOPDSFeed(feed(entry("a", "A", "acquisition") + entry("b", "B", "acquisition/buy")), true));
        assertFalse(manager.documentWithUuid("a").requiresAuthorisation());
        assertTrue(manager.documentWithUuid("b").requiresAuthorisation());

        // b changed and became free, c is new, a is no longer listed; an entry of no known type is skipped
        String unknownType = entry("d", "D", "acquisition").replace("application/atom+xml", "application/pdf");
        // The count is 1 because only c is new: b is updated rather than counted, and d is
        // skipped.
        assertEquals(1, manager.addDocumentsFromOPDSFeed(feed(entry("c", "C", "acquisition") + entry("b", "B2", "acquisition") + unknownType), true));
        assertNull(manager.documentWithUuid("a"));
        assertNull(manager.documentWithUuid("d"));
        assertEquals("B2", manager.documentWithUuid("b").name());
        assertFalse(manager.documentWithUuid("b").requiresAuthorisation());
        // c comes before b, the same order the two appear in the second feed.
        assertEquals("[c, b]", uuids(PPDocumentManagerFilters.availableDocuments()));

        // a tombstone removes its document; a feed with no usable entry removes nothing else
        manager.addDocumentsFromOPDSFeed(feed("<at:deleted-entry ref=\"c\" when=\"2026-12-02T00:00:00Z\"/>"), true);
        assertEquals("[b]", uuids(manager.documents()));
    }

    private static OPDSFeed feed(String entries) {
        return new OPDSFeed(("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:at=\"http://purl.org/atompub/tombstones/1.0\">"
                + entries + "</feed>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * rel is appended to the OPDS spec base, so passing acquisition/buy gives the buy relation.
     * Every link has the Atom type and an href built from the id.
     */
    private static String entry(String id, String title, String rel) {
        return "<entry><id>" + id + "</id><title>" + title + "</title><updated>2026-12-01T00:00:00Z</updated>"
                + "<link rel=\"http://opds-spec.org/" + rel + "\" type=\"application/atom+xml\" href=\"http://127.0.0.1/" + id + ".xml\"/></entry>";
    }

    private static String uuids(ArrayList<Document> documents) {
        ArrayList<String> uuids = new ArrayList<>();
        for (Document document : documents)
            uuids.add(document.uuid());
        return uuids.toString();
    }
}
