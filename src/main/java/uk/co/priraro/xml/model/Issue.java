/*
 * Issue record holding a publication date and a list of per-region editions. Editions are appended
 * with addEdition and looked up by region with getEdition. toContentValues produces the issue's
 * own row from its product id and date. copy moves the editions into the new issue and empties
 * this one.
 */
package uk.co.priraro.xml.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.util.CollectionUtils;

/**
 * This object represents an Economist issue
 */
public class Issue
{
  private String productId;

  private int pubDate;

  private List<Edition> editions = new ArrayList<Edition>();

  public void addEdition(Edition edition)
  {
    this.editions.add(edition);
  }

  public void setPubDate(int pubDate)
  {
    this.pubDate = pubDate;
  }

  public int getPubDate()
  {
    return this.pubDate;
  }

  public Edition getEdition(final Region region)
  {
    return CollectionUtils.find(this.editions, new CollectionUtils.Predicate<Edition>() {
      @Override
      public boolean apply(Edition data)
      {
        // Enum compareTo compares ordinals, so zero means the same constant; a stored edition with
        // a null region makes this throw.
        return data.region.compareTo(region) == 0;
      }
    });
  }

  @Override
  public String toString()
  {
    return "issue " + "published on " + this.pubDate + ", has "
        + this.editions.size() + " editions";
  }

  /**
	 * Construct a copy that takes over this issue's editions, leaving this issue without any
	 */
  public Issue copy()
  {
    Issue newIssue = new Issue();
    newIssue.setPubDate(this.getPubDate());
    // The list is copied before clearing, because sharing the same list and then calling clear
    // would empty the new issue's editions too.
    newIssue.editions = new ArrayList<Edition>(this.editions);
    this.editions.clear();
    return newIssue;
  }

  public ContentValues toContentValues()
  {
    final ContentValues values = new ContentValues(2);
    values.put("product_id", this.productId);
    values.put("publication_date", this.pubDate);
    return values;
  }
}
