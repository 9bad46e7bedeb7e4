package com.altero.pugpig.documentfilters;

/**
 * Common base of the filters. Filter lists shown through an ArrayAdapter label each row with
 * toString(), so it gives the display name.
 */
public abstract class PPDocumentFilterBase implements PPDocumentFilter {
    @Override
    public String toString() {
        return displayName();
    }
}
