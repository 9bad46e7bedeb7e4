/*
 * Builds and takes apart content URIs for editions, their sections and articles, and
 * region-specific issues. The builders concatenate path pieces from the constants class, while the
 * readers walk path segments to find a parent, an edition or an edition ID.
 */
package uk.co.priraro.util;

import android.net.Uri;

import java.util.List;

import uk.co.priraro.Economist;

public class UriUtils {
  /**
   * For edition 5 and section 7 this gives the edition URI, then "/5/", the section name, "/7/"
   * and the article name; a null ID becomes the text "null".
   */
  public static Uri buildSectionUriItem(final Long editionId, final Long sectionId) {
    String spec = Economist.Edition.URI + "/" + editionId + "/" + Economist.Section.NAME + "/" + sectionId + "/"
        + Economist.Article.NAME;
    Uri uri = Uri.parse(spec);

    return uri;
  }

  public static Uri buildSectionUriDir(final Long editionId) {
    String spec = Economist.Edition.URI + "/" + editionId + "/" + Economist.Section.NAME;
    Uri uri = Uri.parse(spec);

    return uri;
  }

  public static Uri buildIssueUriWithRegion(final String region, final String tag) {
    // The tag segment comes before the region segment.
    return Economist.Issue.URI.buildUpon().appendPath(tag).appendPath(region).build();
  }

  /**
   * Keeps the scheme, authority and all path segments but the last; the query and fragment are not
   * carried over, and a URI with no path yields one with an empty path.
   */
  public static Uri getParent(final Uri child) {
    Uri.Builder uri = new Uri.Builder();
    uri.scheme(child.getScheme());
    uri.authority(child.getAuthority());
    List<String> pathSegments = child.getPathSegments();
    for (int i = 0; i < (pathSegments.size() - 1); i++) {
      uri.appendPath(pathSegments.get(i));
    }
    return uri.build();
  }

  /**
   * String.replace removes every occurrence of a slash followed by the last segment anywhere in
   * the URI text, not only the final one.
   */
  public static Uri fromSectionDirToEdition(final Uri sectionUri) {
    String sectionPath = sectionUri.toString();
    final String sectionName = sectionUri.getLastPathSegment();
    String editionUri = sectionPath.replace("/" + sectionName, "");
    return Uri.parse(editionUri);
  }

  /**
   * Extracts the numeric edition id from an edition uri.
   *
   * @return Edition Id string or null if it is unknown
   */
  public static String getEditionId(final Uri uri) {
    if (uri == null) {
      return null;
    }
    List<String> parts = uri.getPathSegments();
    if (parts.size() < 2) {
      return null;
    }
    String editionName = parts.get(0);
    if (!Economist.Edition.NAME.equals(editionName)) {
      return null;
    }
    String editionId = parts.get(1);
    // Parsing only checks that the segment is numeric; the original string is returned, not the
    // parsed number.
    try {
      Long.parseLong(editionId);
    } catch (NumberFormatException e) {
      return null;
    }
    return editionId;
  }
}
