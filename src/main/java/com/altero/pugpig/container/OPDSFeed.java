/*
 * Atom feed that also registers the dcterms and app prefixes needed by OPDSEntry queries, and
 * returns OPDSEntry wrappers from entryAtIndex.
 */
package com.altero.pugpig.container;

public class OPDSFeed extends AtomFeed {

    protected OPDSFeed() {
    }

    public OPDSFeed(final byte[] data) {
        super(data);
        registerNamespacePrefix("dcterms", "http://purl.org/dc/terms/");
        registerNamespacePrefix("app", "http://www.w3.org/2007/app");
    }

    @Override
    public OPDSEntry entryAtIndex(final int index) {
        AtomEntry entry = super.entryAtIndex(index);
        return new OPDSEntry(entry);
    }
}
