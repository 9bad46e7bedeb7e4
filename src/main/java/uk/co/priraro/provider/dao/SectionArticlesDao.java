package uk.co.priraro.provider.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import uk.co.priraro.Economist;

public class SectionArticlesDao extends BaseDao {
    private static final String[] PROJECTION = new String[] {
            "_id",
            "advert_identifier",
            "edition_id",
            "filename",
            "access",
            "section_id",
            "audio"
    };

    private static final String[] ARTICLES_PROJECTION = new String[] {
            "_id",
            "fly",
            "headline"
    };

    public SectionArticlesDao(Context context) {
        super(context);
    }

    /**
     * Returns true only when the first row of the non-subscriber view (access<2) belongs to a
     * section listed in sectionAdverts. An empty result returns false. No sort order is passed, so
     * "first" is whatever order the provider returns.
     */
    public boolean isEditorHighlightsStartingWithAdvert(Uri data, List<SectionDao.SectionAdvertHolder> sectionAdverts) {
        String selection = "access";
        selection += "<2";
        boolean start = false;

        Cursor c = null;
        try {
            c = query(data, PROJECTION, selection, null, null);
            if (c.moveToFirst()) {
                long section = c.getLong(c.getColumnIndex("section_id"));
                if (sectionHasAdd(section, sectionAdverts))
                    start = true;
            } 
        } finally {
            close(c);
        }

        return start;
    }

    /**
     * Check if there is ad for a section
     *
     * @param currentArticleSectionId Section id to match.
     * @param sectionAdverts sections that have an advert.
     */
    public boolean sectionHasAdd(Long currentArticleSectionId, List<SectionDao.SectionAdvertHolder> sectionAdverts) {
        boolean sectionAdd = false;
        // This is a linear scan compared as primitive longs. Unboxing a null
        // currentArticleSectionId throws NullPointerException, and an empty list returns false.
        for (SectionDao.SectionAdvertHolder holder : sectionAdverts) {
            if (holder.id == currentArticleSectionId.longValue()) {
                return true;
            }
        }
        return sectionAdd;
    }
    
    /**
     * Get a cursor on articles uri with its access level. <br>
     * You still have to close this cursor.
     *
     * @param editionQuery articles query uri
     * @param isSubscriber <code>true</code> if user has premium access
     * @return a cursor on articles uri with its access level
     */
    public Cursor getArticlesCursor(Uri editionQuery, boolean isSubscriber) {
        // Subscribers match access>0 and others match access<2, so rows with access 1 appear in
        // both views.
        String selection = "access";
        if (isSubscriber)
            selection += ">0";
        else
            selection += "<2";
        
        // Only articles whose section has download_status 2 are returned, whatever the access
        // level.
        selection += " AND section_id in (select _id from section where download_status=2)";
        
        return query(editionQuery, PROJECTION, selection,
                null, null);
    }

    /**
     * Get a cursor on articles for a section. <br>
     * You still have to close the cursor.
     *
     * @param sectionId a section id
     * @return a cursor on articles for a section
     */
    public Cursor getSectionArticlesCursor(long sectionId) {
        String selection = null;
        selection = "section_id" + "=?";

        // The section id is bound as a string selection argument. The cursor holds only _id, fly
        // and headline.
        return query(Economist.SectionArticles.URI, ARTICLES_PROJECTION,
                selection, new String[] {sectionId + ""}, null);
    }

    /**
     * Gets the title of the section
     *
     * @param sectionId the section id
     */
    public String getSectionTitleFromSectionId(String sectionId) {
        return oneKeyLookup("title",
                Economist.SectionArticles.URI, "section_id", sectionId,
                "");
    }

    /**
     * Gets the section title from an article
     *
     * @param articleId the article id
     */
    public String getSectionTitleFromArticleId(String articleId) {
        return oneKeyLookup("title",
                Economist.SectionArticles.URI, "_id", articleId,
                "");
    }

    /**
     * Get an article anaytics string
     * 
     * @param articleId the article Id in database
     * @return the article tracking, never empty
     */
    public String getArticleTracking(String articleId) {
        Cursor c = null;
        try {
            String selection = "_id" + " = ?";
            String[] selectionArgs = {articleId};
            c = query(Economist.SectionArticles.URI, null, selection, selectionArgs, null);
            // When no article row matches, "N/A" is returned instead of an empty string, keeping
            // the "never empty" contract.
            if (!c.moveToNext()) {
                return "N/A";
            }
            return new ArticleDao().getArticleTracking(c);
        } finally {
            close(c);
        }
    }

    /**
     * Get the number of articles for a particular section
     *
     * @return number of articles
     */
    public int getNumberOfArticlesForSection(long sectionId) {
        // getCount forces the whole query to run. The cursor is closed before the count is
        // returned, so callers get no open cursor.
        Cursor sectionArticles = getSectionArticlesCursor(sectionId);
        int numberOfArticles = sectionArticles.getCount();
        sectionArticles.close();
        return numberOfArticles;
    }
}
