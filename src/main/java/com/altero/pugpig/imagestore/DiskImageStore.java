/*
 * Caches page images as compressed files in a directory, with a small in-memory layer of
 * soft-referenced bitmaps on top. Each page and variant maps to key "page-variant" and file
 * "snap-<key>.jpg". store holds one DiskImageStoreObject per key, recording whether the file is
 * believed to exist and any loaded bitmap. queue orders keys by recent use so that at most
 * cacheSize bitmaps are kept. Writes run on a background queue, and pendingWrites, locked on
 * itself, lets removals cancel writes that have not started yet; removals also replace store and
 * queue with empty ones.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DiskImageStore implements DocumentImageStore
{
	/**
	 * Format and quality used by BitmapUtils.writeToFile in writeImage.
	 */
	public Bitmap.CompressFormat compressFormat; 
	public int compressQuality;
	/**
	 * Maximum number of keys in queue whose bitmaps stay attached to their store entries.
	 */
	public int cacheSize;
	
	protected HashMap<String, DiskImageStoreObject> store;
	protected ArrayList<String> queue;
	protected final ArrayList<String> pendingWrites;
	
	protected final String cacheDir;

    public DiskImageStore(final String dirName)
    {
		compressFormat = Bitmap.CompressFormat.JPEG;
		compressQuality = 75;
		cacheSize = 7;
		
		store = new HashMap<String, DiskImageStoreObject>();
		queue = new ArrayList<String>();
		pendingWrites = new ArrayList<String>();
		
		// An absolute path is used as is, and a relative name is placed under the caches
		// directory.
		if (dirName.startsWith("/"))
		{
			cacheDir = dirName;
		}
		else
		{
			cacheDir = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), dirName);
		}
		
		FileManager.createDirectoryAtPath(cacheDir, true);
	}
	
	/**
	 * Keeps queue in least-recently-used order. A key already present moves to the end. A new key
	 * is appended, and once the queue exceeds cacheSize the head's bitmap is detached; its file
	 * stays. With cacheSize 7, the eighth distinct key evicts the oldest one.
	 */
	private void enqueueImage(final Bitmap image, final String key)
	{
		final int index = queue.indexOf(key);
		if (index != -1)
		{
			final String temp = queue.get(index);
			// Appending before removing leaves index valid, because the copy lands after it.
			queue.add(temp);
			queue.remove(index);
		}
		else
		{
			queue.add(key);
			
			if (queue.size() > cacheSize)
			{
				final String objectKey = queue.get(0);
				
				DiskImageStoreObject object = store.get(objectKey);
				if (object != null)
				{
					object.setImage(null);
				}
				
				queue.remove(0);
			}
		}
	}
	
	private String fileNameForKey(final String key)
	{
		// For example, key "3-thumb" becomes "snap-3-thumb.jpg" inside cacheDir.
		return StringUtils.stringByAppendingPathComponent(cacheDir, String.format("snap-%s.jpg", key));
	}
	
	private boolean imageWrittenForKey(final String key)
	{
		return FileManager.fileExistsAtPath(this.fileNameForKey(key));
	}
	
	private Bitmap readImageForKey(final String key)
	{
		final String filename = fileNameForKey(key);
		return FileManager.fileExistsAtPath(filename) ? BitmapUtils.decodeFile(filename) : null;
	}
	
	private void removeFilesStartingWith(final String prefix)
	{
		for (String item : FileManager.contentsOfDirectoryAtPath(cacheDir))
		{
			if (item.startsWith(prefix))
			{
				FileManager.removeItemAtPath(StringUtils.stringByAppendingPathComponent(cacheDir, item));
			}
		}
	}
	
	/**
	 * The key is recorded before posting, and the task writes only if the key is still pending. A
	 * removal that runs in between therefore cancels the write. The write happens inside the lock,
	 * so removals wait for a write already in progress.
	 */
	private void writeImage(final Bitmap image, final String key)
	{
		synchronized (pendingWrites)
		{
			pendingWrites.add(key);
		}
		
		final String cacheFile = fileNameForKey(key);
		Dispatch.globalQueue(-2).post(new Runnable()
		{
			public void run() {
				synchronized (pendingWrites)
				{
					final int index = pendingWrites.indexOf(key);
					if (index != -1)
					{
						pendingWrites.remove(index); 
						BitmapUtils.writeToFile(image, cacheFile, compressFormat, compressQuality);
					}
				}
			}
		});
	}

	@Override
	public boolean hasImageForPageNumber(final int pageNumber, final String imageVariant)
	{
		// The first query for a key checks the filesystem and caches the answer in a new entry.
		// Later queries answer from memory until a removal resets store.
		final String key = keyForPageNumber(pageNumber, imageVariant);
		DiskImageStoreObject object = store.get(key);
		if (object == null)
		{
			object = new DiskImageStoreObject();
			object.setOnDisk(imageWrittenForKey(key));
			
			store.put(key, object);
		}
		return object.onDisk();
	}
	
	@Override
	public Bitmap imageForPageNumber(final int pageNumber, final String imageVariant)
	{
		return imageForPageNumber(pageNumber, imageVariant, 0);
	}
	
	protected String keyForPageNumber(final int pageNumber, final String suffix)
	{
		return String.format(Locale.US, "%d-%s", pageNumber, suffix);
	}
	
	@Override
	public void releaseMemory() 
	{
		// Drops bitmap references only; entries, onDisk flags and queue are kept.
		for (final String key : store.keySet())
		{
			DiskImageStoreObject object = store.get(key);
			if (object != null)
			{
				object.setImage(null);
			}
		}
	}

	@Override
	public void removeAllImages() 
	{
		synchronized (pendingWrites)
		{
			// Pending writes are cancelled first, so they cannot recreate files after the
			// deletion.
			pendingWrites.clear();
		}
		
		removeFilesStartingWith("snap-");
		
		// All cached onDisk flags are forgotten and are re-read lazily by hasImageForPageNumber.
		store = new HashMap<String, DiskImageStoreObject>();
		queue = new ArrayList<String>();
	}

	@Override
	public void removeImageForPageNumber(final int pageNumber, final String imageVariant) 
	{
		final String key = keyForPageNumber(pageNumber, imageVariant);
		final String filename = fileNameForKey(key);
		
		synchronized (pendingWrites)
		{
			pendingWrites.remove(key);
		}
		
		FileManager.removeItemAtPath(filename);
		
		// Removing one image still resets the in-memory state for every key.
		store = new HashMap<String, DiskImageStoreObject>();
		queue = new ArrayList<String>();
	}

	@Override
	public void removeImagesForPageNumber(final int pageNumber) 
	{
		// path is "page-", for example "3-", so it matches "3-thumb" but not "31-thumb". The files
		// removed are those starting with "snap-3-".
		final String path = keyForPageNumber(pageNumber, "");
		final String key = String.format("snap-%s", path);
		
		synchronized (pendingWrites)
		{
			// Need to be careful when removing entries here, iterate in reverse...
			for (int i = pendingWrites.size() - 1; i >= 0; i--)
			{
				final String currentKey = pendingWrites.get(i);
				if (currentKey.startsWith(path))
				{
					pendingWrites.remove(i);
				}
			}
		}
		
		removeFilesStartingWith(key);
		
		store = new HashMap<String, DiskImageStoreObject>();
		queue = new ArrayList<String>();
	}

	@Override
	public void saveImage(final Bitmap image, final int pageNumber, final String imageVariant)
	{
        // Returns at once when the key is already marked on disk. Otherwise hasImageForPageNumber
        // has just created the entry, so object is non-null.
        if (hasImageForPageNumber(pageNumber, imageVariant))
			return; //already saved
		
		final String key = keyForPageNumber(pageNumber, imageVariant);
		final DiskImageStoreObject object = store.get(key);
		if (object != null)
		{
			// onDisk and the bitmap are set before the background write finishes, so reads in the
			// meantime are served from memory.
			object.setOnDisk(true);
			object.setImage(image);
			writeImage(image, key);
			enqueueImage(image, key);
		}
	}
	
	@Override
	public boolean threadedImageForPageNumber(final int pageNumber, final String imageVariant, final int dispatchQueuePriority, final RunnableWith<Bitmap> completion)
	{
		// Preload, even though we're not using the value
		hasImageForPageNumber(pageNumber, imageVariant);
		final String key = keyForPageNumber(pageNumber, imageVariant);
		
		final DiskImageStoreObject object = store.get(key);
		// When the entry is on disk, completion runs on the background queue. Otherwise it runs
		// synchronously on the calling thread with null. Either way the method returns true.
		if (object != null && object.onDisk())
		{
			// The bitmap is captured before posting. If it was already cleared, the file is
			// decoded on the background thread instead.
			final Bitmap image = object.image();
			Dispatch.globalQueue(dispatchQueuePriority).post(new Runnable()
			{
				public void run() {
					if (image == null)
					{
						completion.run(readImageForKey(key));
					}
					else
					{
						completion.run(image);
					}
				}
			});
		}
		else
		{
			completion.run(null);
		}
		
		return true;
	}
	
	@Override
	public Bitmap imageForPageNumber(final int pageNumber, final String imageVariant, final int options)
	{
		// Bit 2 in the options disables in-memory caching of the loaded image
		boolean cache = (options & 2) == 0;
		// options & 2 == 0 enables caching; for example, options 0 caches and options 2 does not.
		if (hasImageForPageNumber(pageNumber, imageVariant))
		{
			final String key = keyForPageNumber(pageNumber, imageVariant);
			final DiskImageStoreObject object = store.get(key);
			
			if (object != null)
			{
				// Serves the in-memory bitmap when there is one, otherwise decodes the file.
				final Bitmap image = object.image() != null ? object.image() : this.readImageForKey(key);
				
				// If we weren't able to load the image, it is no longer treated as on disk
				if (image == null)
				{
					object.setOnDisk(false);
				}
				else 
				{
					// Only cached loads touch the LRU queue; uncached loads return the bitmap
					// without keeping it.
					if (cache)
					{
						object.setImage(image);						
						enqueueImage(image, key);
					}
				}
				
				return image;
			}
		}
		return null;
	}
}
