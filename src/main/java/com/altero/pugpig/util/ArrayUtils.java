/*
 * Static helpers that filter string lists by prefix or suffix, fill a new array with instances
 * made by reflection, and save or load an ArrayList<String> with Java object serialization.
 * writeToFile and withContentsOfFile are a matched pair: the reader expects exactly the single
 * serialized list that the writer produces. The file helpers report failure through their return
 * value (null or false) rather than by throwing, while newInstance turns reflective failures into
 * thrown errors.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

public class ArrayUtils {
    /**
     * Builds a new list and leaves src unchanged, keeping the original order; for example, prefix
     * "ab" over ["abc", "xab", "ab"] gives ["abc", "ab"].
     */
    public static ArrayList<String> filteredStringArrayByPrefix(ArrayList<String> src, String prefix) {
        ArrayList<String> filteredArray = new ArrayList<String>();
        for (String s : src) {
            if (s.startsWith(prefix)) filteredArray.add(s);
        }
        return filteredArray;
    }

    /**
     * Works like the prefix filter but tests the end of each string; for example, suffix ".png"
     * over ["a.png", "b.jpg"] gives ["a.png"].
     */
    public static ArrayList<String> filteredStringArrayBySuffix(ArrayList<String> source, String suffix) {
        ArrayList<String> filteredArray = new ArrayList<String>();
        for (String s : source) {
            if (s.endsWith(suffix)) filteredArray.add(s);
        }
        return filteredArray;
    }

    /**
     * Fills every slot with its own instance from cls's no-argument constructor, which may be
     * non-public because setAccessible is applied. The constructor is looked up even when length
     * is 0, so a class without one fails before an empty array is made. Reflective lookup failures
     * become Error. An exception thrown inside the constructor is unwrapped: a RuntimeException is
     * rethrown as is, and a checked one is wrapped in UndeclaredThrowableException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] newInstance(Class<T> cls, int length) {
        try
        {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);

            T[]  instance = (T[]) Array.newInstance(cls, length);
            for (int i = 0; i < instance.length; i++)
            {
                instance[i] = constructor.newInstance();
            }
            return instance;

        } catch (NoSuchMethodException e) {
            throw new Error(e);
        } catch (InstantiationException e) {
            throw new Error(e);
        }
        catch (IllegalAccessException e) {
            throw new Error(e);
        }
        catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new UndeclaredThrowableException(t);
        }

    }

    /**
     * Returns null if the file is missing or unreadable, or if the serialized class can't be
     * resolved. The cast is unchecked, so element types aren't verified here.
     */
    public static ArrayList<String> withContentsOfFile(String fileName) {
        ArrayList<String> array = null;

        try {
            File sourceFile = new File(fileName);
            FileInputStream fileStream = new FileInputStream(sourceFile);
            try {
                ObjectInputStream objectStream = new ObjectInputStream(new BufferedInputStream(fileStream));
                array = (ArrayList<String>) objectStream.readObject();
                objectStream.close();
            } finally {
                // Runs even when readObject throws, so the file handle is released on every path.
                fileStream.close();
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }

        return array;
    }

    /**
     * Replaces any existing content of fileName with the serialized list. Returns true only after
     * the object stream has closed without error.
     */
    public static boolean writeToFile(ArrayList<String> array, String fileName) {

        boolean b = false;

        try {
            File destinationFile = new File(fileName);
            FileOutputStream fileStream = new FileOutputStream(destinationFile);
            try {
                BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream, 8192);
                ObjectOutputStream objectStream = new ObjectOutputStream(bufferedStream);
                objectStream.writeObject(array);
                // Closing flushes the 8 KiB buffer to the file, so b is set only after this step
                // succeeds; a failed flush leaves the result false.
                objectStream.close();
                b = true;
            } finally {
                // Releases the file handle when writeObject or close throws; closing an already
                // closed FileOutputStream has no effect.
                fileStream.close();
            }
        } catch(NotSerializableException e) {
            // NotSerializableException is a subclass of IOException, so it has to be caught first
            // to get its own log line; other I/O failures return false silently.
            Log.log("ArrayList not serializable %s", fileName);
            b = false;
        } catch (IOException e) {
            b = false;
        }

        return b;
    }
}
