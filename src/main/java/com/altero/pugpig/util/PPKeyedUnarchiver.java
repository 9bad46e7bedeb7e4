/*
 * Saves and restores a single object graph at a file path using Java serialization.
 * archiveRootObject reports success as a boolean and unarchiveObjectWithFile returns the object
 * read. Both swallow every exception, returning false or null instead.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PPKeyedUnarchiver {
	public static boolean archiveRootObject(Object object, String path) {
		try {
			BufferedOutputStream buffStream = new BufferedOutputStream(new FileOutputStream(path), 8192);
			try {
				ObjectOutputStream objStream = new ObjectOutputStream(buffStream);
				objStream.writeObject(object);
				// Closing the object stream flushes its buffered bytes. The finally block still
				// closes the file when writeObject throws.
				objStream.close();
			} finally {
				buffStream.close();
			}
			return true;
		}
		catch (Exception e) {
			// Do nothing
		}
		return false;
	}
	
	public static Object unarchiveObjectWithFile(String path) {
		try {
			BufferedInputStream buffStream = new BufferedInputStream(new FileInputStream(path));
			try {
				ObjectInputStream objStream = new ObjectInputStream(buffStream);
				// Returns whatever type was written; callers must cast it.
				Object object = objStream.readObject();
				objStream.close();
				return object;
			} finally {
				buffStream.close();
			}
		}
		catch (Exception e) {
			// Do nothing
		}
		return null;
	}
}
