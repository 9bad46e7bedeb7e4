// Stand-in for novoda's httpservice library class com.novoda.lib.httpservice.actor.FileActor
// (public library, not served by any registry): the filter for the failure broadcasts of file
// downloads, which com.priraro.httpservice.HttpService sends with the request's data, and the
// entity that inflates a gzip response body.
package com.novoda.lib.httpservice.actor;

import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.util.EntityUtils;

public class FileActor extends Actor {

    public static final IntentFilter DOWNLOAD_FAILED_FILTER = new IntentFilter("com.novoda.lib.httpservice.action.DOWNLOAD_FAILED");

    static {
        DOWNLOAD_FAILED_FILTER.addDataScheme("http");
        DOWNLOAD_FAILED_FILTER.addDataScheme("https");
    }

    /** A gzip-encoded entity read as its inflated content; toString gives the inflated text. */
    public static class InflatingEntity extends HttpEntityWrapper {

        public InflatingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            return -1;
        }

        @Override
        public String toString() {
            try {
                return EntityUtils.toString(this);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
