/*
 * Puts a KGFilteredDataSource's page numbering in front of an image store, so callers address
 * images by filtered page. Each page-specific call maps the page through getOriginalPageNumber and
 * forwards it to mImageSource. A filtered page past the end arrives at the store as -1.
 * releaseMemory and removeAllImages pass straight through and act on the whole underlying store.
 */
package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.util.RunnableWith;

public class KGFilteredImageStore implements DocumentImageStore {

    private final DocumentImageStore mImageSource;
    private final KGFilteredDataSource mFilter;

    public KGFilteredImageStore(final DocumentImageStore imageSource, KGFilteredDataSource filter) {
        mImageSource = imageSource;
        mFilter = filter;
    }

    @Override
    public boolean hasImageForPageNumber(final int pageNumber, final String kind) {
        int sourcePageNumber = mFilter.getOriginalPageNumber(pageNumber);
        return mImageSource.hasImageForPageNumber(sourcePageNumber, kind);
    }

    @Override
    public Bitmap imageForPageNumber(final int pageNumber, final String kind) {
        int sourcePageNumber = mFilter.getOriginalPageNumber(pageNumber);
        return mImageSource.imageForPageNumber(sourcePageNumber,  kind);
    }

    @Override
    public void releaseMemory() {
        // Not limited to filtered pages; the whole underlying store is affected.
        mImageSource.releaseMemory();
    }

    @Override
    public void removeAllImages() {
        // Removes images for every source page, including pages the filter hides.
        mImageSource.removeAllImages();
    }

    @Override
    public void removeImageForPageNumber(final int pageNumber, final String kind) {
        int sourcePageNumber = mFilter.getOriginalPageNumber(pageNumber);
        mImageSource.removeImageForPageNumber(sourcePageNumber, kind);
    }

    @Override
    public void removeImagesForPageNumber(final int pageNumber) {
        int sourcePageNumber = mFilter.getOriginalPageNumber(pageNumber);
        mImageSource.removeImagesForPageNumber(sourcePageNumber);
    }

    /**
     * The image is stored under the source page number, so an unfiltered view of the same store
     * sees it too.
     */
    @Override
    public void saveImage(final Bitmap image, final int pageNumber, final String kind) {
        int sourcePageNumber = mFilter.getOriginalPageNumber(pageNumber);
        mImageSource.saveImage(image, sourcePageNumber, kind);
    }

    /**
     * The completion block and the returned flag pass through unchanged; only the page number is
     * translated.
     */
    @Override
    public boolean threadedImageForPageNumber(final int pageNumber, final String kind, final int orientation, final RunnableWith<Bitmap> imageLoadCompletionBlock) {
        int sourcePageNumber = mFilter.getOriginalPageNumber(pageNumber);
        return mImageSource.threadedImageForPageNumber(sourcePageNumber, kind, orientation, imageLoadCompletionBlock);
    }

    @Override
    public Bitmap imageForPageNumber(final int pageNumber, final String kind, final int orientation) {
        int sourcePageNumber = mFilter.getOriginalPageNumber(pageNumber);
        return mImageSource.imageForPageNumber(sourcePageNumber, kind, orientation);
    }
}
