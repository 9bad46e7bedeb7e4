/*
 * Operations shared by DiskImageStore and InMemoryImageStore for bitmaps keyed by page number and
 * variant name. They cover lookup, saving, removing one variant or every variant of a page, and a
 * background fetch. In the shown stores the fetch returns true and always calls completion on
 * disk, and returns false without calling it in memory.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

public interface DocumentImageStore 
{
	boolean hasImageForPageNumber(final int pageNumber, final String imageVariant);
	Bitmap imageForPageNumber(final int pageNumber, final String imageVariant);
    Bitmap imageForPageNumber(final int pageNumber, final String imageVariant, final int options);
	void releaseMemory();
	void removeAllImages();
	void removeImageForPageNumber(final int pageNumber, final String imageVariant);
	void removeImagesForPageNumber(final int pageNumber);
	void saveImage(final Bitmap image, final int pageNumber, final String imageVariant);
    boolean threadedImageForPageNumber(final int pageNumber, final String imageVariant, final int dispatchQueuePriority, final RunnableWith<Bitmap> completion);
}
