package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.util.Dictionary;

// PPCommandUrl interface. initWithParameters is called to provide protocol params, executeCommand handles the URI
public interface PPCommandUrl {
    void initWithParameters(Dictionary params);
    boolean executeCommand(final Uri uri);
}
