/*
 * Declares the single method that XML handlers implement to turn an input stream into
 * ContentProviderOperations.
 */
package uk.co.priraro.xml;

import android.content.ContentProviderOperation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public interface PersistableXML {
    public ArrayList<ContentProviderOperation> toContentProviderOperations(final InputStream is) throws IOException, SAXException;
}
