/*
 * Parses Atom feed bytes into a DOM, registers the atom and tombstone prefixes, and collects the
 * top-level atom:entry and at:deleted-entry nodes into entries. entryAtIndex then wraps one node
 * in an AtomEntry. The path and URL constructors first load the bytes and then record the URL as
 * the base URL.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

public class AtomFeed extends XMLDOMParser {

    protected Node[] entries;

    protected AtomFeed() {
    }

    public AtomEntry entryAtIndex(final int index) {
        // No bounds check: index must lie in 0..numberOfEntries()-1.
        Node node = entries[index];
        return new AtomEntry(this, node);
    }

    public int numberOfEntries() {
        // A feed whose entry query gave null reports zero entries.
        return (entries != null) ? entries.length : 0;
    }

    public AtomFeed(final String path) {
        this(URLUtils.fileURLWithPath(path));
    }

    public AtomFeed(final URL url) {
        this(DataUtils.dataWithContentsOfURL(url));
        setBaseURL(url);
    }

    public AtomFeed(final byte[] data) {
        super(data);
        registerNamespacePrefix("atom", "http://www.w3.org/2005/Atom");
        registerNamespacePrefix("at", "http://purl.org/atompub/tombstones/1.0");

        entries = nodesFromQuery("/atom:feed/atom:entry|/atom:feed/at:deleted-entry");
    }

}
