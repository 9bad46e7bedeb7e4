/*
 * Contract of overloaded single-letter methods; of these, only the no-argument a() and the
 * two-argument a(int, l) declare IOException, so callers of those two must handle I/O failure.
 */
package com.google.android.exoplayer.source;

import com.google.android.exoplayer.j;
import com.google.android.exoplayer.l;
import com.google.android.exoplayer.m;

import java.io.IOException;

/**
 * An interface for extracting media from some resource.
 */
public interface SampleExtractor {

  boolean a() throws IOException;

  m[] b();

  void a(int index);

  void b(int index);

  void a(long positionUs);

  int a(int track, l holder) throws IOException;

  long c();

  void a(int index, j format);

  void d();

}
