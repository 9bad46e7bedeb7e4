/*
 * Reads section rows through the query helper inherited from BaseDao. getSectionAdverts collects
 * the id and advert identifier of each section in an edition whose advert_type is above -1.
 * isSectionClassifieds finds an article's section and checks its code.
 * getSectionTitleFromSectionCode looks up a title by code. Every method closes its cursor in a
 * finally block, including on early return or exception.
 */
package uk.co.priraro.provider.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.Economist;

public class SectionDao extends BaseDao {
    /**
     * A section that regroups classifieds with no Id
     */
    private static final String CLASSIFIEDS = "classifieds";
    
    public SectionDao(Context context) {
        super(context);
    }

    /**
     * The edition id is taken from path segment index 1 of data, so for segments [e, 42, ...] the
     * query uses edition_id=42. A path with fewer than two segments throws from List.get. When no
     * section matches, the returned list is empty rather than null.
     */
    public List<SectionAdvertHolder> getSectionAdverts(Uri data) {

        List<SectionAdvertHolder> sectionAdverts = new ArrayList<SectionDao.SectionAdvertHolder>();
        Cursor section = null;

        try {
            section = query(Economist.Section.URI, new String[] {
                    "_id",
                    "advert_identifier"
            }, "edition_id" + "=? AND "
                    + "advert_type" + ">?",
                    new String[] {data.getPathSegments().get(1) + "", "-1"},
                    null);

            while (section.moveToNext()) {
                SectionAdvertHolder holder = new SectionAdvertHolder();
                // Indices 0 and 1 follow the projection order, _id then advert_identifier.
                holder.id = section.getLong(0);
                holder.advertIdentifier = section.getString(1);
                sectionAdverts.add(holder);

            }
        } finally {
            if (section != null) {
                section.close();
            }
        }

        return sectionAdverts;
    }

    /**
     * The subquery maps the article to its section id. Only the first section row is checked, and
     * false is returned when the article or its section has no row.
     */
    public boolean isSectionClassifieds(long articleId) {
        Cursor c = null;
        boolean isClassifieds = false;
        try {   
            String selection = "_id in (select section_id from article where _id = " + articleId + ")";
            c = query(Economist.Section.URI, null, selection, null, null);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex("code");
                String section = c.getString(columnIndex);
                isClassifieds = CLASSIFIEDS.equalsIgnoreCase(section);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return isClassifieds;
    }

    /**
     * Returns null both when no section has this code and when the query throws, so callers cannot
     * tell the two apart. The finally block still closes the cursor after the catch returns.
     */
    public String getSectionTitleFromSectionCode(String sectionCode) {
        Cursor c = null;
        try {   
            String selection = "code" + " = ?";
            c = query(Economist.Section.URI, new String[]{"code", "title"}, selection, new String[]{sectionCode}, null);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex("title");
                return c.getString(columnIndex);
            }else{
                return null;
            }
        } catch (Exception e){
                return null;
        }finally {
            if (c != null)
                c.close();
        }
    }
    
    /**
     * Because this is a non-static inner class, code outside SectionDao needs an enclosing
     * SectionDao instance to create one.
     */
    public class SectionAdvertHolder {
        public long id;
        public String advertIdentifier;
    }
}
