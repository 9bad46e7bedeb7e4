package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * A document-picker filter. Filters named in the Config "Filters" list are created by class name
 * and set up with their parameters dictionary.
 */
public interface PPDocumentFilter {
    String internalName();

    String displayName();

    void initWithParameters(Dictionary parameters);

    ArrayList<Document> applyToDocuments(ArrayList<Document> documents);
}
