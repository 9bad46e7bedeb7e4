/*
 * Marker interface in the chunk parser package; it declares no methods.
 */
package com.google.android.exoplayer.chunk.parser;

public interface Extractor {
}
