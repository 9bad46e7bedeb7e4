/*
 * Declares the contract for a document picker's filters: filters are added, one is current by
 * index, documents are fetched per index, and an index is found from a display name.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;

import java.util.ArrayList;

public interface PPDocumentPickerFilterManager extends Control
{
    public void addFilter(final PPDocumentFilter filter);
    public PPDocumentFilter currentFilter();
    public int currentFilterIndex();
    public ArrayList<Document> documentsForFilterIndex(final int index);
    public int filterIndexForDisplayName(final String displayName);
    public void reset();
    public void setCurrentFilterIndex(final int index);
}
