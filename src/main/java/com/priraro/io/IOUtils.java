/*
 * Reads a whole stream into one String.
 */
package com.priraro.io;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class IOUtils {
    public static String convertStreamToString(InputStream is) {
        String s = "";
        try {
            // The \A delimiter matches only at the start of input, so next() returns everything;
            // an empty stream throws NoSuchElementException and yields an empty string.
            s = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
        }
        return s;
    }
}
