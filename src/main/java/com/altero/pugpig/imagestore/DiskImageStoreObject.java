/*
 * Per-key record for DiskImageStore: a bitmap held by SoftReference, which the garbage collector
 * may clear under memory pressure, plus a flag saying whether the image file is believed to exist.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

class DiskImageStoreObject 
{
	protected SoftReference<Bitmap> image;
	protected boolean onDisk;
	
	DiskImageStoreObject()
	{
		image = null;
		onDisk = false;
	}
	
	Bitmap image()
	{
		// Returns null both when no bitmap was set and when the soft reference was cleared.
		return image != null ? image.get() : null;
	}
	
	boolean onDisk()
	{
		return onDisk;
	}
	
	void setImage(Bitmap image)
	{
		this.image = image == null ? null : new SoftReference<Bitmap>(image);
	}
	
	void setOnDisk(boolean onDisk)
	{
		this.onDisk = onDisk;
	}
}
