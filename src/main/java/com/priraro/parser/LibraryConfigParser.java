/*
 * Reads each item under library/config into this map itself, mapping the item's key attribute to
 * its value attribute. Pass getContentHandler to a SAX parser, then read the map. A repeated key
 * keeps the last value seen.
 */
package com.priraro.parser;

import android.sax.RootElement;
import android.sax.StartElementListener;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class LibraryConfigParser extends HashMap<String, String> implements IContentHandler, LibraryConfigTag {
    final RootElement root;

    public LibraryConfigParser() {
        root = new RootElement(LIBRARY_TAG);
        root.getChild(CONFIG_TAG).getChild(ITEM_TAG).setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                put(attributes.getValue(ITEM_KEY_ATTR), attributes.getValue(ITEM_VALUE_ATTR));
            }
        });
    }


    @Override
    public ContentHandler getContentHandler() {
        return root.getContentHandler();
    }
}
