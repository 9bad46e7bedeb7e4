/*
 * Presents a subset of another data source's pages as a contiguous page sequence. The constructor
 * tests each source page once and stores the kept source page numbers in ascending order (filtered
 * to original), along with the inverse map (original to filtered). Every per-page accessor
 * translates a filtered index to the source index and delegates to mSource. The mapping is fixed
 * at construction, and the source must be a DocumentExtendedDataSource because of the cast.
 */
package com.altero.pugpig.data_source_filter;

import android.util.SparseIntArray;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Predicate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KGFilteredDataSource implements DocumentExtendedDataSource {

    /**
     * Receives the source itself and a source page number, so it can filter on any source data
     * rather than only on an AtomEntry.
     */
    public interface FilterPredicate {
        boolean apply(DocumentExtendedDataSource dataSource, int pageNumber);
    }

    protected final DocumentExtendedDataSource mSource;

    // Unmapped original page numbers resolve to -1 in getFilteredPageNumber.
    protected final List<Integer> mFilteredToOriginalPageNumbers;
    /**
     * Inverse of mFilteredToOriginalPageNumbers, filled in the constructor.
     */
    protected SparseIntArray mOriginalToFilteredPageNumbers;

    /**
     * The predicate receives null for a page when the source is neither an AtomFeedDataSource nor
     * a KGFilteredDataSource. Because the second case is handled, a filtered source can itself be
     * filtered again.
     */
    public KGFilteredDataSource(final DocumentDataSource source, final Predicate<AtomEntry> predicate) {
        mSource = (DocumentExtendedDataSource) source;

        mFilteredToOriginalPageNumbers = new ArrayList<>(source.numberOfPages());
        for (int i = 0; i < mSource.numberOfPages(); i++) {

            if (predicate.test(sourceEntryForPageNumber(i))) {
                if (!mFilteredToOriginalPageNumbers.contains(i)) {
                    mFilteredToOriginalPageNumbers.add(i);
                }
            }
        }

        // Builds the inverse map; keeping source pages [2, 5, 9] stores 2->0, 5->1 and 9->2, so
        // getFilteredPageNumber(5) is 1 and getFilteredPageNumber(3) is -1.
        int filteredNumbers = mFilteredToOriginalPageNumbers.size();
        mOriginalToFilteredPageNumbers = new SparseIntArray(filteredNumbers);
        for (int filteredPageNumber = 0; filteredPageNumber < filteredNumbers; filteredPageNumber++) {
            int originalPageNumber = mFilteredToOriginalPageNumbers.get(filteredPageNumber);
            mOriginalToFilteredPageNumbers.put(originalPageNumber, filteredPageNumber);
        }
    }

    public KGFilteredDataSource(final DocumentDataSource source, FilterPredicate predicate) {
        mSource = (DocumentExtendedDataSource) source;

        mFilteredToOriginalPageNumbers = new ArrayList<>(source.numberOfPages());
        for (int i = 0; i < mSource.numberOfPages(); i++) {

            if (predicate.apply(mSource, i)) {
                if (!mFilteredToOriginalPageNumbers.contains(i)) {
                    mFilteredToOriginalPageNumbers.add(i);
                }
            }
        }

        int size = mFilteredToOriginalPageNumbers.size();
        mOriginalToFilteredPageNumbers = new SparseIntArray(size);
        for (int filteredPageNumber = 0; filteredPageNumber < size; filteredPageNumber++) {
            int originalPageNumber = mFilteredToOriginalPageNumbers.get(filteredPageNumber);
            mOriginalToFilteredPageNumbers.put(originalPageNumber, filteredPageNumber);
        }
    }

    /**
     * Tells callers whether entryForPageNumber can return a real AtomEntry for this source.
     */
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        return dataSource instanceof AtomFeedDataSource
                || dataSource instanceof KGFilteredDataSource;
    }

    /**
     * Returns null for any source type other than the two handled here.
     */
    public static AtomEntry entryForPageNumber(final DocumentDataSource dataSource, final int pageNumber) {
        if (dataSource instanceof AtomFeedDataSource) {
            return ((AtomFeedDataSource) dataSource).entryForPageNumber(pageNumber);
        }

        if (dataSource instanceof KGFilteredDataSource) {
            return ((KGFilteredDataSource) dataSource).entryForPageNumber(pageNumber);
        }
        return null;
    }

    private AtomEntry sourceEntryForPageNumber(final int pageNumber) {
        return KGFilteredDataSource.entryForPageNumber(mSource, pageNumber);
    }

    @Override
    public String authorForPageNumber(final int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.authorForPageNumber(sourcePageNumber);
    }

    @Override
    public Date dateForPageNumber(final int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.dateForPageNumber(sourcePageNumber);
    }

    public AtomEntry entryForPageNumber(final int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return sourceEntryForPageNumber(sourcePageNumber);
    }

    @Override
    public URL externalURLForPageNumber(final int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.externalURLForPageNumber(sourcePageNumber);
    }


    public int getFilteredPageNumber(final int sourcePageNumber) {
        return mOriginalToFilteredPageNumbers.get(sourcePageNumber, -1);
    }

    /**
     * A filtered index at or past numberOfPages() gives -1, which the delegating accessors then
     * pass on to the source. A negative index makes List.get throw.
     */
    public int getOriginalPageNumber(final int filteredPageNumber) {
        if (filteredPageNumber < mFilteredToOriginalPageNumbers.size()) {
            return mFilteredToOriginalPageNumbers.get(filteredPageNumber);
        } else {
            return -1;
        }
    }

    @Override
    public URL linkForPageNumber(int filteredPageNumber, String relation) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.linkForPageNumber(sourcePageNumber, relation);
    }

    @Override
    public ArrayList<URL> linksForPageNumber(int filteredPageNumber, String relation) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.linksForPageNumber(sourcePageNumber, relation);
    }


    @Override
    public int numberOfPages() {
        return mFilteredToOriginalPageNumbers.size();
    }

    /**
     * Scans the kept pages in order and returns the first filtered index whose source URL has the
     * same path, ignoring case. The queries must both be absent or be equal ignoring case:
     * "/A/b.html?X=1" matches "/a/b.html?x=1", but "/a/b.html" does not match "/a/b.html?x=1".
     * Returns -1 when no page matches; url must be non-null.
     */
    @Override
    public int pageNumberForURL(URL url) {
        String path = url.getPath();
        String query = url.getQuery();

        for (int i = 0; i< numberOfPages(); i++) {
            int sourcePageNumber = getOriginalPageNumber(i);
            URL sourceURL = mSource.urlForPageNumber(sourcePageNumber);
            if (sourceURL != null && sourceURL.getPath().equalsIgnoreCase(path)) {
                String sourceQuery = sourceURL.getQuery();
                if (query == null && sourceQuery == null) {
                    return i;
                }
                if (sourceQuery != null && sourceQuery.equalsIgnoreCase(query)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public String pageTypeForPageNumber(int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.pageTypeForPageNumber(sourcePageNumber);
    }

    @Override
    public Dictionary propertiesForPageNumber(int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.propertiesForPageNumber(sourcePageNumber);
    }

    @Override
    public ArrayList propertiesForPageNumber(int filteredPageNumber, String propertyName) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.propertiesForPageNumber(sourcePageNumber, propertyName);
    }

    @Override
    public Dictionary relatedLinksForPageNumber(int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.relatedLinksForPageNumber(sourcePageNumber);
    }

    @Override
    public String sectionForPageNumber(final int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.sectionForPageNumber(sourcePageNumber);
    }

    /**
     * Gives access to the unfiltered source, whose page numbers are the original ones.
     */
    public DocumentExtendedDataSource source() {
        return mSource;
    }

    @Override
    public String summaryForPageNumber(final int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.summaryForPageNumber(sourcePageNumber);
    }

    @Override
    public String titleForPageNumber(final int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.titleForPageNumber(sourcePageNumber);
    }

    @Override
    public String uniqueIdForPageNumber(int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.uniqueIdForPageNumber(sourcePageNumber);
    }

    @Override
    public URL urlForPageNumber(final int filteredPageNumber) {
        int sourcePageNumber = getOriginalPageNumber(filteredPageNumber);
        return mSource.urlForPageNumber(sourcePageNumber);
    }
}
