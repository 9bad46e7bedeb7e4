/*
 * Extends AtomEntry with OPDS catalog accessors: acquisition and buy links, optionally filtered by
 * type, image and thumbnail links, a draft flag and the dcterms:issued date. All of them run
 * queries relative to the entry node. The dcterms and app prefixes they use are registered by
 * OPDSFeed.
 */
package com.altero.pugpig.container;

import java.net.URL;
import java.util.Date;

public class OPDSEntry extends AtomEntry {

    /**
     * Reuses the wrapped entry's feed and node, so no parsing happens again.
     */
    OPDSEntry(final AtomEntry entry) {
        super(entry.feed, entry.node);
    }

    public URL acquisitionBuyLink() {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition/buy']/@href");
    }

    public URL acquisitionBuyLinkOfType(String contentType) {
        return super.urlFromQuery(String.format("atom:link[@rel='http://opds-spec.org/acquisition/buy' and @type='%s']/@href", contentType));
    }

    public URL acquisitionLink() {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition']/@href");
    }

    public URL acquisitionLinkOfType(String contentType) {
        return super.urlFromQuery(String.format("atom:link[@rel='http://opds-spec.org/acquisition' and @type='%s']/@href", contentType));
    }

    /**
     * True only when app:control/app:draft reads "yes" in any letter case; a missing element gives
     * false.
     */
    public boolean draft() {
        String value = super.stringFromQuery("app:control/app:draft");
        return (value != null && value.compareToIgnoreCase("yes") == 0);
    }

    public URL imageLink() {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href");
    }

    public Date issuedDate() {
        return super.dateFromQuery("dcterms:issued");
    }

    public URL thumbnailLink() {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image/thumbnail']/@href");
    }
}
