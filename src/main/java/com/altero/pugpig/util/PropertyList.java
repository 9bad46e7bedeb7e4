/*
 * Parses XML property-list data into Java objects: dict becomes Dictionary, array becomes
 * ArrayList, string and date stay String, true and false become Boolean, real becomes Float,
 * integer becomes Integer, and data becomes decoded bytes. withContentsOfURL loads the bytes and
 * creates a fresh parser instance. The parser descends recursively from the plist root through
 * plistObject, which dispatches to plistArray and plistDict. A stack of the dictionary keys being
 * parsed is kept, so each parse error sent to analytics includes the key path where it happened.
 */
package com.altero.pugpig.util;

import android.util.Base64;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Node;

public final class PropertyList {
    /**
     * Holds the path of dict keys above the element being parsed. A key is pushed when read and
     * popped once its value is stored.
     */
    private Stack<String> keys;

    private PropertyList() {
        keys = new Stack<>();
    }

    private Object parse(byte[] data) {
        XMLDOMParser parser = new XMLDOMParser(data);
        // Null here means there was no plist root or the root had no element child.
        Object obj = plistRoot(parser.nodeFromQuery("/plist"));
        if (obj == null)
            reportParsingError( new RuntimeException("The property file could not be parsed."));
        return obj;
    }

    private ArrayList plistArray(Node node) {
        ArrayList list = new ArrayList();
        // Text nodes, such as whitespace between elements, give null from plistObject and are
        // skipped.
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            Object obj = plistObject(n);
            if (obj != null)
                list.add(obj);
        }
        return list;
    }

    private Dictionary plistDict(Node node) {
        // Filled as value, key, value, key, which is the order Dictionary.withObjectsAndKeys
        // takes.
        ArrayList dictArray = new ArrayList();
        String currKey = null;
        if (node != null)
            node = node.getFirstChild();
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Object obj = null;
                if (currKey == null && node.getNodeName().equals("key")) {
                    currKey = node.getTextContent();
                    keys.push(currKey);
                } else {
                    // Whatever element follows a key is taken as that key's value, even another
                    // key element.
                    obj = plistObject(node);
                }
                if (currKey != null && obj != null) {
                    dictArray.add(obj);
                    dictArray.add(currKey);
                    // Example: while parsing a value under key a inside a dict under key b, the
                    // stack reads [b, a]; after that value is stored it reads [b] again.
                    keys.pop();
                    currKey = null;
                }
            }
            node = node.getNextSibling();
        }
        return Dictionary.withObjectsAndKeys(dictArray.toArray());
    }

    private Object plistObject(Node node) {
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
            return null;
        String type = node.getNodeName();
        String text = node.getTextContent();
        Object obj = text;

        switch (type) {
        case "string":
        case "date":
            obj = text; // dates are kept as strings
            break;
        case "true":
            obj = true;
            break;
        case "false":
            obj = false;
            break;
        case "real":
            try {
                // An unparsable number becomes 0 and is reported instead of failing the whole
                // file; this includes integers outside int range.
                obj = Float.parseFloat(text);
            } catch (Exception e) {
                obj = 0.0f;
                reportParsingError(e);
            }
            break;
        case "integer":
            try {
                obj = Integer.parseInt(text);
            } catch (Exception e) {
                obj = 0;
                reportParsingError(e);
            }
            break;
        case "array":
            obj = plistArray(node);
            break;
        case "dict":
            obj = plistDict(node);
            break;
        case "data":
            // Whitespace, including line breaks inside the element, is removed before Base64
            // decoding.
            text = text.replaceAll("\\s+","");
            try {
                obj = Base64.decode(text, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                obj = new byte[0];
                reportParsingError(e);
            }
            break;
        default:
            // An unrecognised element name falls through with its text content as the value.
            PPLog.Log("plistObject type '%s' was not recognised! Returning the text as is: %s", type, obj);
            break;
        }
        return obj;
    }

    private Object plistRoot(Node node) {
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE
                && node.getNodeName().equals("plist")) {
            Node n = node.getFirstChild();
            while (n != null) {
                Object obj = plistObject(n);
                if (obj != null) {
                    return obj;
                }
                n = n.getNextSibling();
            }
        }
        return null;
    }

    private void reportParsingError(Exception exception) {
        String messageString = exception != null ? exception.toString() : "";
        messageString += " " + keys.toString();

        KGAnalyticsManager.sharedInstance().trackDeveloperEvent(messageString);
    }

    public static Object withContentsOfURL(URL url) {
        byte[] data = DataUtils.dataWithContentsOfURL(url);

        // A file that cannot be read is logged and gives null, with no analytics report.
        if (data == null) {
            PPLog.Log("The property file %s is empty? Please check that your file is a valid plist.", url.getPath());
            return null;
        }

        PropertyList d = new PropertyList();
        return d.parse(data);
    }

}
