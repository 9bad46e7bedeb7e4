/*
 * Keeps page bitmaps in a HashMap keyed "page-variant", the same key format DiskImageStore uses.
 * Bitmaps are held with strong references and no size limit, so releaseMemory discards every image
 * just as removeAllImages does. options are ignored.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class InMemoryImageStore implements DocumentImageStore 
{
	protected HashMap<String, Bitmap> store;
	
	public InMemoryImageStore()
	{
		store = new HashMap<String, Bitmap>();
	}
	
	private String keyForPageNumber(final int pageNumber, final String imageVariant)
	{
		return String.format(Locale.US, "%d-%s", pageNumber, imageVariant);
	}

	@Override
	public boolean hasImageForPageNumber(final int pageNumber, final String imageVariant)
	{
		// A key mapped to null counts as absent, since saveImage stores whatever bitmap it is
		// given.
		return store.get(keyForPageNumber(pageNumber, imageVariant)) != null;
	}

	@Override
	public Bitmap imageForPageNumber(final int pageNumber, final String imageVariant)
	{
		return store.get(keyForPageNumber(pageNumber, imageVariant));
	}
	
	@Override
	public Bitmap imageForPageNumber(final int pageNumber, final String imageVariant, final int options)
	{
		return imageForPageNumber(pageNumber, imageVariant);
	}

	@Override
	public void releaseMemory() 
	{
		store.clear();
	}

	@Override
	public void removeAllImages()
	{
		store.clear();
	}

	@Override
	public void removeImageForPageNumber(final int pageNumber, final String imageVariant)
	{
		store.remove(keyForPageNumber(pageNumber, imageVariant));
	}

	@Override
	public void removeImagesForPageNumber(final int pageNumber)
	{
		// The trailing dash keeps "3-" from matching keys of page 31.
		final String key = String.format(Locale.US, "%d-", pageNumber);
		// Removing through the iterator avoids the ConcurrentModificationException that removing
		// through the map during iteration would throw.
		final Iterator<String> storeKeys = store.keySet().iterator();
		while (storeKeys.hasNext())
		{
			if (storeKeys.next().startsWith(key))
			{
				storeKeys.remove();
			}
		}
	}

	@Override
	public void saveImage(final Bitmap image, final int pageNumber, final String imageVariant)
	{
		store.put(keyForPageNumber(pageNumber, imageVariant), image);
	}
	
	@Override
	public boolean threadedImageForPageNumber(final int pageNumber, final String imageVariant, final int dispatchQueuePriority, final RunnableWith<Bitmap> completion)
	{
		// Background fetching is not supported here: completion is never run.
		return false;
	}
}
