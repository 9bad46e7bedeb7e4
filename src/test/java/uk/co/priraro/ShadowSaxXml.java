/*
 * Robolectric shadow for two static android.util.Xml SAX parse methods, backed by the JVM's
 * SAXParserFactory: each call builds a new namespace-aware XMLReader, attaches the caller's
 * ContentHandler and parses either a byte stream or a string.
 */
package uk.co.priraro;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * The device parses android.util.Xml's SAX calls with its native expat, which the host lacks;
 * here the JVM's namespace-aware SAX parser does the same work (robolectric.properties).
 */
@Implements(Xml.class)
public class ShadowSaxXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // Xml.Encoding constants use underscores, so UTF_8 becomes the charset name UTF-8 that
        // InputSource expects.
        source.setEncoding(encoding.name().replace('_', '-'));
        reader(handler).parse(source);
    }

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws SAXException {
        try {
            reader(handler).parse(new InputSource(new java.io.StringReader(xml)));
        } catch (IOException e) {
            // A StringReader reads only memory, so an IOException here is unexpected and becomes
            // an error instead of an exception this signature does not declare.
            throw new AssertionError(e);
        }
    }

    private static XMLReader reader(ContentHandler handler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler then gets namespace URIs and local names in its element callbacks.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            return reader;
        } catch (ParserConfigurationException e) {
            // Wrapping keeps both parse methods limited to SAXException.
            throw new SAXException(e);
        }
    }
}
