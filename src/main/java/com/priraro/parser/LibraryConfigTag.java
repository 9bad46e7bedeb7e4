/*
 * Element and attribute names that LibraryConfigParser matches to find config items.
 */
package com.priraro.parser;

public interface LibraryConfigTag {
    public final static String LIBRARY_TAG = "library";
    public final static String CONFIG_TAG = "config";
    public final static String ITEM_TAG = "item";
    public final static String ITEM_KEY_ATTR = "key";
    public final static String ITEM_VALUE_ATTR = "value";

}
