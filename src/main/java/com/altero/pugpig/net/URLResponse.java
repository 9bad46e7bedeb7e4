package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * The answer to a URLRequest: the final URL (after redirects), the status code (200 for non-HTTP
 * URLs), the header fields and the MIME type without its parameters.
 */
public class URLResponse {
    protected URL URL;
    protected int statusCode;
    protected Dictionary headerFields;
    protected String MIMEType;

    URLResponse(URL url, int statusCode, Dictionary headerFields, String contentType) {
        this.URL = url;
        this.statusCode = statusCode;
        this.headerFields = headerFields;
        if (contentType != null) {
            int semicolon = contentType.indexOf(';');
            this.MIMEType = (semicolon == -1 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase();
        }
    }

    public URL URL() {
        return URL;
    }

    public int statusCode() {
        return statusCode;
    }

    public Dictionary allHeaderFields() {
        return headerFields;
    }

    public String MIMEType() {
        return MIMEType;
    }
}
