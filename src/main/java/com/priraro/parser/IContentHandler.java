/*
 * Gives callers a SAX ContentHandler from a parser object.
 */
package com.priraro.parser;

import org.xml.sax.ContentHandler;

public interface IContentHandler {
    public ContentHandler getContentHandler();
}
