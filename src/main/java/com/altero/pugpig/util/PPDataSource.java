/*
 * Builds a filtered, reordered view of a document's pages for display. A predicate filter first
 * drops pages that are hidden, off-orientation, off-format or rejected by the caller's predicate.
 * When the source exposes display properties, pages with "shuffleinto:" or "shuffle:" entries are
 * also dropped, and they return only through injection. Slot rewrites insert one slot page after
 * each page that names that slot. A second pass inserts a chain of "shuffle:" pages at gaps
 * counted from a target page. Each injection edits the inherited filtered-to-original list and
 * rebuilds its reverse map, so later positions shift as pages are added.
 */
package com.altero.pugpig.util;

import android.util.SparseIntArray;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PPDataSource extends KGFilteredDataSource {
    private PPDataSource(final DocumentDataSource datasource, FilterPredicate filterPredicate) {
        super(datasource, filterPredicate);
    }
    /**
     * Walks the filtered list and finds each page whose display entries name a "shuffleslots:"
     * slot known in the original document. It inserts that slot's next page immediately after the
     * marker page. Each slot cycles through its pages from a random start, so two markers for a
     * slot with pages [5, 9] that starts at position 1 receive 9 and then 5.
     */
    private static void applySlotRewritesForDataSource(PPDataSource filteredDataSource, DocumentExtendedDataSource documentDataSource) {
        //Each slot starts at a random position in its list of pages; every page marked with
        //a matching "shuffleslots:" entry gets the next page of that slot inserted after it

        HashMap<String,ArrayList<Integer>> shufflablePageNumbers = shufflablePagesForDataSource(documentDataSource);
        // No page in the original document declares "shuffleinto:", so the list is left unchanged.
        if (shufflablePageNumbers == null) return;

        HashMap<String,Integer> shufflePositionsForSlot = new HashMap<String, Integer>();
        for (String shuffleSlot : shufflablePageNumbers.keySet()) {
            // Random start index in [0, size). Each list has at least one page, because a slot is
            // only created when a page is added to it.
            shufflePositionsForSlot.put(shuffleSlot, (int)(Math.random() * shufflablePageNumbers.get(shuffleSlot).size()));
        }

        int i = 0;
        // numberOfPages() is read again on every pass because each injection grows the list.
        while (i < filteredDataSource.numberOfPages()) {
            // The slot is read from filtered page i, since the filtered source itself is passed as
            // the property source.
            String shuffleSlot = targetShuffleSlot(i, filteredDataSource);
            if (shuffleSlot != null && shufflablePageNumbers.containsKey(shuffleSlot)) {
                Integer shufflePosition = shufflePositionsForSlot.get(shuffleSlot);
                if (shufflePosition != null) {
                    int shuffleSlotPoint = (int)shufflePosition;
                    int originalPageNumber = shufflablePageNumbers.get(shuffleSlot).get(shuffleSlotPoint);

                    // Advance to the next slot page and wrap to 0 after the last, so the slot
                    // repeats in order once all its pages are used.
                    shufflePosition++;
                    if (shufflePosition >= shufflablePageNumbers.get(shuffleSlot).size()) {
                        shufflePosition = 0;
                    }
                    shufflePositionsForSlot.put(shuffleSlot,shufflePosition);
                    // Moves i to the position just after the marker page, where the injection
                    // goes. The ++i below then steps over the injected page, so that page is never
                    // checked for a slot itself.
                    ++i;
                    filteredDataSource.injectPageNumber(originalPageNumber, i);
                }
            }
            ++i;
        }
    }

    /**
     * Property scheme for display entries such as "hidden", "shuffle:", "shuffleinto:" and
     * "shuffleslots:".
     */
    private static final String displayScheme = "http://schema.pugpig.com/display";
    /**
     * Key under which a page's unique token is stored in its property dictionary before the
     * caller's predicate sees it.
     */
    public static final String uniquePageTokenKey = "PPUniquePageToken";

    /**
     * Creates a filtered source whose filter keeps page i only when it passes three tests in
     * order. The page must not be hidden for this orientation and purchase state, with private
     * pages filtered. Its first page-format value must match activePageFormat. The caller's
     * predicate must accept its properties. A null activePageFormat or predicate skips that test,
     * and a page with no properties passes once it is not hidden.
     */
    public static PPDataSource dataSourceWithPredicate(DocumentDataSource datasource, final Predicate<Dictionary> predicate, final String activePageFormat, final String orientation, final boolean isPurchased) {
        return new PPDataSource(datasource, (source, i) -> {

            boolean hidden = PPDataSourceUtils.shouldHidePageNumber(source, i, orientation, true, isPurchased);
            if (hidden) return false;

            boolean is_matched = true;
            Dictionary props = source.propertiesForPageNumber(i);

            if (props != null) {
                //does this page match the page format
                if (activePageFormat != null) {
                    // Only the first declared format is compared, and an empty or missing list
                    // matches any format.
                    ArrayList<String> pageFormats = (ArrayList<String>) props.objectForKey("http://schema.pugpig.com/pageformat");
                    if (pageFormats != null && !pageFormats.isEmpty() && !activePageFormat.equals(pageFormats.get(0))) {
                        is_matched = false;
                    } 
                }

                if (is_matched && predicate != null) {
                    // Puts the page's unique token into props under uniquePageTokenKey so the
                    // predicate can match on it.
                    props.setObject(PPUniquePageToken.uniquePageTokenForPageNumber(i, source), PPDataSource.uniquePageTokenKey);
                    is_matched = predicate.test(props);
                }

            }

            return is_matched;
        });
    }

    /**
     * Filters as dataSourceWithPredicate does, then injects slot pages and the gap-spaced
     * "shuffle:" chain relative to targetPageNumber.
     */
    public static PPDataSource dataSourceWithPredicateAndTargetPage(DocumentDataSource datasource, Predicate<Dictionary> predicate, String activePageFormat, String orientation, boolean isPurchased, URL targetPageNumber, int shuffleAfterTargetPage, URL originalPageURL) {
        PPDataSource final_datasource = dataSourceWithPredicate(datasource, predicate, activePageFormat, orientation, isPurchased);

        return PPDataSource.injectedDataSourceForDataSource(final_datasource, datasource, targetPageNumber, shuffleAfterTargetPage, originalPageURL);
    }

    /**
     * Inserts an original page number at a filtered position, shifting later entries up by one.
     * The reverse map is rebuilt with put, so an original page that appears more than once maps to
     * its last filtered position.
     */
    private void injectPageNumber(int pageNumber, int targetPosition) {
        mFilteredToOriginalPageNumbers.add(targetPosition, pageNumber);
        int cnt = mFilteredToOriginalPageNumbers.size();
        //Rebuild the whole reverse mapping after the insertion
        mOriginalToFilteredPageNumbers = new SparseIntArray(cnt);
        for (int i = 0; i < cnt; i++) {
            mOriginalToFilteredPageNumbers.put(mFilteredToOriginalPageNumbers.get(i), i);
        }
    }


    /**
     * Does nothing unless the original source exposes page properties and the filtered list is
     * non-empty. After slot rewrites, it finds the first "shuffle:" page after the page of
     * originalPageURL and inserts it a gap after the target page. It then repeatedly takes the
     * next "shuffle:" page and adds it further on, using the gap declared by the page just
     * inserted. Positions wrap modulo the current length.
     */
    static private PPDataSource injectedDataSourceForDataSource(PPDataSource filteredDataSource, DocumentDataSource originalDataSource, URL targetPageNumber, int shuffleAfterTargetPage, URL originalPageURL) {
        if (originalDataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)originalDataSource;

            if (filteredDataSource.numberOfPages() > 0) {
                PPDataSource.applySlotRewritesForDataSource(filteredDataSource, documentExtendedDataSource);

                int nextShufflePageNumber = -1;
                int previousShufflePageNumber = -1;
                if (originalPageURL != null) {
                    previousShufflePageNumber = documentExtendedDataSource.pageNumberForURL(originalPageURL);
                }
                // An unknown or absent original URL starts the search after page 0, so page 0
                // itself is checked last.
                if (previousShufflePageNumber == -1) previousShufflePageNumber = 0;

                nextShufflePageNumber = nextShuffleablePageNumber(documentExtendedDataSource, previousShufflePageNumber);

                if (nextShufflePageNumber != -1) {

                    int shuffleGap = shuffleAfterTargetPage;
                    // A negative gap means the caller gave none, so the first shuffle page's own
                    // "shuffle:" value is used instead.
                    if (shuffleGap < 0) {
                        shuffleGap = PPDataSource.shuffleForPageNumber(documentExtendedDataSource, nextShufflePageNumber);
                    }

                    int targetPageNumberInt = -1;
                    if (targetPageNumber != null) {
                        // The target is looked up in the filtered list, because injection
                        // positions are filtered indices; a missing target falls back to 0.
                        targetPageNumberInt = filteredDataSource.pageNumberForURL(targetPageNumber);
                    }
                    if (targetPageNumberInt == -1) targetPageNumberInt = 0;

                    boolean wrappedState = false;
                    int shufflingPageNumber = targetPageNumberInt;
                    while (true) {
                        // A zero gap is raised to 1 so the position always moves forward.
                        if (shuffleGap == 0) shuffleGap = 1;

                        // Example with 10 filtered pages, target 2 and every gap 3: insertions
                        // land at 5, 8 and 11, and the list is now 13 long. The next position, 14,
                        // wraps to 1, which is before the target, so a page is inserted there. The
                        // step after lands on 4, which is at or past the target after wrapping,
                        // and the loop ends.
                        shufflingPageNumber = shufflingPageNumber + shuffleGap;
                        if (shufflingPageNumber >= filteredDataSource.numberOfPages()) {
                            shufflingPageNumber = shufflingPageNumber % filteredDataSource.numberOfPages();
                            wrappedState = true;
                        }

                        // Only positions reached after a wrap can end the loop; before wrapping,
                        // every position is injected.
                        if (wrappedState && shufflingPageNumber >= targetPageNumberInt) {
                            //wrapped past the target page
                            break;
                        }

                        filteredDataSource.injectPageNumber(nextShufflePageNumber, shufflingPageNumber);

                        previousShufflePageNumber = nextShufflePageNumber;
                        // Gap and next page both come from the page just inserted, so each
                        // "shuffle:" page sets the distance to the one after it, and the chain
                        // cycles through shuffle pages in document order.
                        shuffleGap = PPDataSource.shuffleForPageNumber(documentExtendedDataSource, previousShufflePageNumber);
                        nextShufflePageNumber = PPDataSource.nextShuffleablePageNumber(documentExtendedDataSource, previousShufflePageNumber);
                    }
                }
            }

        }

        return filteredDataSource;
    }

    /**
     * Groups original page numbers by slot name, taken from "shuffleinto:" display entries, in
     * page order. Only a page's first such entry counts because of the break. Returns null rather
     * than an empty map when no page has one.
     */
    private static HashMap<String,ArrayList<Integer>> shufflablePagesForDataSource(DocumentExtendedDataSource documentDataSource) {
        HashMap<String,ArrayList<Integer>> shufflePageNumbers = new HashMap<String, ArrayList<Integer>>();
        for (int i = 0; i < documentDataSource.numberOfPages(); i++) {
            ArrayList<String> pageProperties = documentDataSource.propertiesForPageNumber(i, displayScheme);
            if (pageProperties != null) {
                for (String pageProperty : pageProperties) {
                    if (pageProperty.startsWith("shuffleinto:")) {
                        String shuffleSlot = pageProperty.substring("shuffleinto:".length());
                        if (!shufflePageNumbers.containsKey(shuffleSlot)) {
                            shufflePageNumbers.put(shuffleSlot, new ArrayList<Integer>());
                        }
                        shufflePageNumbers.get(shuffleSlot).add(i);
                        break;
                    }
                }
            }
        }

        if (shufflePageNumbers.size() > 0) {
            return shufflePageNumbers;
        }
        return null;
    }


    /**
     * Returns the first page after pageNumber, wrapping past the end, whose shuffleForPageNumber
     * result is not -1. Returns -1 when a full loop finds none.
     */
    private static int nextShuffleablePageNumber(DocumentExtendedDataSource documentDataSource, int pageNumber) {
        int nextPageNumber = pageNumber;
        while (true) {
            //Advance first, so the starting page is checked last
            ++nextPageNumber;
            if (nextPageNumber >= documentDataSource.numberOfPages()) {
                nextPageNumber = 0;
            }
            if (PPDataSource.shuffleForPageNumber(documentDataSource, nextPageNumber) != -1) {
                return nextPageNumber;
            }
            if (nextPageNumber == pageNumber) {
                return -1;
            }
        }
    }

    /**
     * Returns the slot name that follows the first "shuffleslots:" display entry of the page, or
     * null if there is none.
     */
    private static String targetShuffleSlot(int pageNumber, DocumentExtendedDataSource documentDataSource) {
        ArrayList<String> properties = documentDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/display");
        if (properties != null) {
            //Check for a "shuffleslots:" entry in properties
            for (String property : properties) {
                if (property.startsWith("shuffleslots:")) {
                    return property.substring("shuffleslots:".length());
                }
            }
        }
        return null;
    }

    /**
     * Returns the number after the first "shuffle:" display entry as parsed by
     * StringUtils.stringIntegerValue, or -1 when there is no such entry; callers treat -1 as not a
     * shuffle page. "shuffleinto:" and "shuffleslots:" never match this prefix, because here the
     * colon must follow "shuffle" directly.
     */
    public static int shuffleForPageNumber(DocumentExtendedDataSource documentDataSource, int pageNumber) {
        ArrayList<String> properties = documentDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/display");
        if (properties != null) {
            //Check for a "shuffle:10" entry in properties
            for (String property : properties) {
                if (property.startsWith("shuffle:")) {
                    return StringUtils.stringIntegerValue(property.substring("shuffle:".length()));
                }
            }
        }
        return -1;
    }

    public DocumentImageStore filteredImageStoreFromOriginal(DocumentImageStore documentImageStore) {
        return new KGFilteredImageStore(documentImageStore, this);
    }

    /**
     * The page number is a filtered position, not an original one, because this filtered source is
     * passed as the property source.
     */
    public int shuffleGapForPageNumber(int pageNumber) {
        return shuffleForPageNumber(this, pageNumber);
    }
}
