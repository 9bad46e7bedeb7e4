package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * An HTTP request: URL, method (GET unless set), header fields, optional body, whether the
 * platform's HTTP cache may answer it, and the timeout in seconds.
 */
public class URLRequest {
    protected URL URL;
    protected boolean cachePolicy;
    protected float timeoutInterval;
    protected String HTTPMethod = "GET";
    protected byte[] HTTPBody;
    protected Dictionary headerFields = new Dictionary();

    public URLRequest(URL url) {
        this(url, false, 60.0f);
    }

    public URLRequest(URL url, boolean cachePolicy, float timeoutInterval) {
        this.URL = url;
        this.cachePolicy = cachePolicy;
        this.timeoutInterval = timeoutInterval;
    }

    public URL URL() {
        return URL;
    }

    public boolean cachePolicy() {
        return cachePolicy;
    }

    public float timeoutInterval() {
        return timeoutInterval;
    }

    public String HTTPMethod() {
        return HTTPMethod;
    }

    public void setHTTPMethod(String method) {
        HTTPMethod = method;
    }

    public byte[] HTTPBody() {
        return HTTPBody;
    }

    public void setHTTPBody(byte[] body) {
        HTTPBody = body;
    }

    public Dictionary allHTTPHeaderFields() {
        return headerFields;
    }

    /**
     * Replaces every header field by a copy of the given ones.
     */
    public void setAllHTTPHeaderFields(Dictionary fields) {
        headerFields = new Dictionary();
        if (fields != null) {
            for (String key : fields.allKeys()) {
                headerFields.setObject(fields.objectForKey(key), key);
            }
        }
    }

    /**
     * Sets one header field, replacing a field of the same name in any letter case; a null value
     * removes it.
     */
    public void setHTTPHeaderField(String field, String value) {
        for (String key : headerFields.allKeys()) {
            if (key.equalsIgnoreCase(field)) {
                headerFields.removeObjectForKey(key);
            }
        }
        if (value != null) {
            headerFields.setObject(value, field);
        }
    }
}
