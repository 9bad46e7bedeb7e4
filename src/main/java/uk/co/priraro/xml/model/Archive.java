/*
 * Immutable holder pairing a Uri with a year and an md5 string; all three are set once in the
 * constructor and then only read.
 */
package uk.co.priraro.xml.model;

import android.net.Uri;

public final class Archive
{
  private final Uri url;
  private final int year;
  private final String md5;

  public Archive(final Uri url, final int year, final String md5)
  {
    this.url = url;
    this.year = year;
    this.md5 = md5;
  }

  public String getMd5()
  {
    return this.md5;
  }

  public Uri getUrl()
  {
    return this.url;
  }

  public int getYear()
  {
    return this.year;
  }
}
