/*
 * Plain holder pairing a heading with a URL in public, mutable fields.
 */
package com.altero.pugpig.content.model;

public class ExternalLibrary {
    public String heading;
    public String url;
}
