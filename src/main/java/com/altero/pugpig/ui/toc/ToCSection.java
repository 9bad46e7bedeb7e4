/*
 * Describes one section by title, a locked flag and sectionIndexStart, with an id derived from the
 * title's hashCode.
 */
package com.altero.pugpig.ui.toc;

public class ToCSection {
    public final String title;
    public final boolean locked;
    public final int sectionIndexStart;

    public ToCSection(String title, boolean locked, int sectionIndexStart) {
        this.title = title;
        this.locked = locked;
        this.sectionIndexStart = sectionIndexStart;
    }

    /**
     * Equals ToCArticle.getSectionId for any article whose section string equals this title.
     */
    public int getId() {
        return title.hashCode();
    }

    public int getSectionIndexStart() {
        return sectionIndexStart;
    }
}
