package com.altero.pugpig.net;

import java.util.ArrayList;

/**
 * The documents the picker filters choose from: those of the DocumentManager in the order of the
 * last OPDS feed, followed by any the feed did not list.
 */
public class PPDocumentManagerFilters {
    public static ArrayList<Document> availableDocuments() {
        DocumentManager manager = DocumentManager.sharedManager();
        ArrayList<Document> remaining = new ArrayList<Document>(manager.documents());
        ArrayList<Document> ordered = new ArrayList<Document>(remaining.size());
        ArrayList<String> feedOrder = manager.preferredDocumentUuidLoadOrder();
        if (feedOrder != null) {
            for (String uuid : feedOrder) {
                Document document = manager.documentWithUuid(uuid);
                if (document != null && remaining.remove(document)) {
                    ordered.add(document);
                }
            }
        }
        ordered.addAll(remaining);
        return ordered;
    }
}
