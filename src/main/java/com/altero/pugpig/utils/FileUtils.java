package com.altero.pugpig.utils;

import com.altero.pugpig.util.FileManager;

import java.io.File;
import java.io.IOException;

/**
 * The older uk.co.priraro.io.FileUtils plus a recursive delete.
 */
public class FileUtils extends uk.co.priraro.io.FileUtils {

	/**
	 * Deletes a file, or a directory with everything in it. A missing file is not an error.
	 *
	 * @throws IOException when something could not be deleted
	 */
	public static void deleteRecursive(final File file) throws IOException {
		if (file.exists() && !FileManager.removeItemAtPath(file.getPath())) {
			throw new IOException("Could not delete " + file.getPath());
		}
	}
}
