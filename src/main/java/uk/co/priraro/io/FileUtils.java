/*
 * Static stream and storage helpers: closing and flushing that swallows errors, buffered copying
 * that counts bytes, building a file URI, and low-space checks for external storage and the data
 * partition.
 */
package uk.co.priraro.io;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * A null stream is ignored. A flush failure is swallowed, and the close still runs from the
     * finally block.
     */
    public static final void closeAndFlushSilently(final OutputStream stream) {
        if (stream != null) {
            try {
                stream.flush();
            } catch (final IOException exception) {
            } finally {
                closeSilently(stream);
            }
        }
    }

    public static final void closeSilently(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (final IOException exception) {
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and returns the number of bytes copied;
     * neither stream is closed here.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        long count = 0;
        int n = 0;
        byte[] buffer = new byte[1024];
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Uses the same loop as copyLarge but writes through an XorOutputStream it opens on
     * outputFile. The finally block closes that stream even when a read or write throws, and it
     * swallows its own IOExceptions so the caller sees the first one.
     */
    public static long copyLargeXor(InputStream input, File outputFile) throws IOException {
        long count = 0;
        int n = 0;
        byte[] buffer = new byte[1024];
        final OutputStream output = new XorOutputStream(outputFile);
        try {
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }
            output.flush();
            output.close();
        } finally {
            closeAndFlushSilently(output);
        }
        return count;
    }

    /**
     * The absolute path is appended as already encoded, so the builder does not escape characters
     * such as spaces.
     */
    public static Uri asUri(final File fileToUri) {
        return new Uri.Builder().scheme("file").appendEncodedPath(fileToUri.getAbsolutePath())
                .build();
    }
    
    
    public static boolean isSDCardFull(){
        String dataPath = Environment.getExternalStorageDirectory().getPath();
        StatFs stat = new StatFs(dataPath);
        // Both factors are cast to long before multiplying to avoid int overflow: 4096-byte blocks
        // times 1,000,000 free blocks is 4,096,000,000, which is above the int maximum. The
        // threshold is in bytes, 5 × 1024 × 1024.
        return (long)stat.getBlockSize() *(long)stat.getAvailableBlocks() < 5242880L; 
    }

    /**
     * @return true if the data partition is full
     */
    public static boolean isDataFull() {
        String dataPath = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(dataPath);
        // This is the same test as isSDCardFull with a threshold ten times smaller.
        return (long)stat.getBlockSize() *(long)stat.getAvailableBlocks() < 524288L;
    }

}
