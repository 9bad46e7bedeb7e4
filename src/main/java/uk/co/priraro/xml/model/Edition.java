/*
 * Mutable record for one regional edition, whose cover, manifest and overview fields callers set
 * directly. copy makes a shallow duplicate. toContentValues turns an edition into a row tied to an
 * issue id. fromDBId reads a matching row back from the current-editions provider.
 */
package uk.co.priraro.xml.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import uk.co.priraro.Economist;

/**
 * This object represents an Economist Reader edition
 *
 */
public class Edition
{
  /**
	 * Publication date of this edition
	 */
  public int date;

  /**
	 * Which region
	 */
  public Region region;

  /**
	 * Asset manifest location
	 */
  public Uri manifest;

  /**
	 * Edition's large cover
	 */
  public Uri coverLarge;

  /**
	 * Edition's small cover
	 */
  public Uri coverSmall;

  /**
	 * Text describing issue's content
	 */
  public String overview;

  /**
   * fromDBId reads the date at cursor index 1, so publication_date must stay the second column.
   */
  private static String[] PROJECTION = { "region",
                                         "publication_date" };

  public Edition()
  {
  }

  public Edition(final int date, final Region region)
  {
    this.date = date;
    this.region = region;
  }

  /**
	 * Construct a copy sharing the same field values
	 */
  public Edition copy()
  {
    // Fields are assigned by reference, so the copy shares the same Uri and String objects.
    final Edition newEdition = new Edition(this.date, this.region);
    newEdition.manifest = this.manifest;
    newEdition.coverLarge = this.coverLarge;
    newEdition.coverSmall = this.coverSmall;
    newEdition.overview = this.overview;
    return newEdition;
  }

  /**
   * Only the small cover is written, and the region is stored as its enum ordinal, so reordering
   * Region constants changes what stored values mean. coverSmall and region must be non-null, or
   * toString and ordinal throw.
   */
  public ContentValues toContentValues(long issueId)
  {
    final ContentValues values = new ContentValues(4);
    values.put("issue_id", issueId);
    values.put("cover", this.coverSmall.toString());
    values.put("overview", this.overview);
    values.put("region", this.region.ordinal());
    return values;
  }

  @SuppressWarnings("boxing")
  public static Edition fromDBId(Context context, long id, Region reg)
  {
    Edition edition = new Edition();
    final ContentResolver resolver = context.getContentResolver();
    // The selection matches both _id and region ordinal; for example, id 7 with EU gives the
    // arguments "7" and "1".
    final Cursor cursor = resolver.query(Economist.CurrentEditions.URI,
                                         PROJECTION,
                                         "_id"
                                             + "=? AND "
                                             + "region"
                                             + "=?",
                                         new String[]
                                         { Long.toString(id),
                                          Integer.toString(reg.ordinal()) },
                                         null);
    try
    {
      if (!cursor.moveToFirst())
      {
        // No matching row yields null rather than an empty edition, and the finally block still
        // closes the cursor.
        return null;
      }
      // Only the date is read; region and the other fields of the returned edition stay null.
      edition.date = cursor.getInt(1);
    }
    finally
    {
      cursor.close();
    }
    return edition;
  }
}
