/*
 * Wraps one entry node of an AtomFeed and answers questions about it by running prefixed queries
 * relative to that node through the owning feed, where the atom and at prefixes are registered.
 * Most accessors are one-line queries handed to stringFromQuery, dateFromQuery or urlFromQuery,
 * which delegate to the feed's versions with this node as context. An entry is either a normal
 * atom:entry or an at:deleted-entry tombstone; the deleted* accessors read the tombstone's
 * attributes.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AtomEntry {

    protected AtomFeed feed;
    protected Node node;

    /**
     * Package-private, so entries are obtained from a feed, for example through
     * AtomFeed.entryAtIndex, and share that feed's parser state.
     */
    AtomEntry(AtomFeed initFeed, Node initNode) {
        feed = initFeed;
        node = initNode;
    }

    public URL alternateLink() {
        return urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href");
    }

    /**
     * Builds one Dictionary per matched node and adds every attribute whose name and value are
     * both non-null. A node without such attributes gets no dictionary, so the list can be shorter
     * than the match count, and null rather than an empty list comes back when nothing qualifies.
     */
    public ArrayList<Dictionary> attributesForNodeFromQuery(String query) {
        ArrayList<Dictionary> attributeDictionaries = null;

        Node[] nodes = feed.nodesFromQuery(query, node);
        if (nodes != null && nodes.length != 0) {
            int nodeCount = nodes.length;
            for (Node attributeNode : nodes) {
                NamedNodeMap attributes = attributeNode.getAttributes();
                Dictionary attributeDictionary = null;
                for (int i=0;i<attributes.getLength();i++) {
                    // Items of a NamedNodeMap from getAttributes are attribute nodes, so the cast
                    // to Attr holds.
                    Attr attribute = (Attr) attributes.item(i);
                    String name = attribute.getName();
                    String value = attribute.getValue();
                    if (name != null && value != null) {
                        if (attributeDictionary == null) {
                            if (attributeDictionaries == null) {
                                attributeDictionaries = new ArrayList<>(nodeCount);
                            }
                            attributeDictionary = new Dictionary();
                            attributeDictionaries.add(attributeDictionary);
                        }
                        attributeDictionary.setObject(value, name);
                    }
                }
            }
        }
        return attributeDictionaries;
    }

    public String author() {
        return stringFromQuery("atom:author/atom:name");
    }

    public ArrayList<String> categories() {
        return categoriesWithScheme(null);
    }

    /**
     * Returns the term attribute of each atom:category child, restricted to those with the given
     * scheme when one is passed. Null is returned when no category matches.
     */
    public ArrayList<String> categoriesWithScheme(String scheme) {
        ArrayList<String> categories = null;
        String query = (scheme != null) ? String.format("atom:category[@scheme='%s']", scheme) : "atom:category";
        Node[] categoryNodes = feed.nodesFromQuery(query, node);
        if (categoryNodes != null && categoryNodes.length != 0) {
            int count = categoryNodes.length;
            categories = new ArrayList<String>(count);
            for (Node categoryNode : categoryNodes) {
                String category = feed.stringFromQuery("@term", categoryNode);
                categories.add(category);
            }
        }
        return categories;
    }

    public String category() {
        return categoryWithScheme(null);
    }

    /**
     * Takes the first category in the order the query returned them, or null when there are none.
     */
    public String categoryWithScheme(String scheme) {
        ArrayList<String> categories = categoriesWithScheme(scheme);
        return (categories != null && categories.size() > 0) ? categories.get(0) : null;
    }

    public Date dateFromQuery(String query) {
        return feed.dateFromQuery(query, node);
    }

    public Date deletedDate() {
        return dateFromQuery("@when");
    }

    public boolean deletedEntry() {
        return node.getLocalName().equals("deleted-entry");
    }

    public String deletedUniqueId() {
        return stringFromQuery("@ref");
    }

    public AtomFeed feed() {
        return feed;
    }

    public Node node() {
        return node;
    }

    public Date publishedDate() {
        return dateFromQuery("atom:published");
    }

    /**
     * Only links whose rel is 'related' and whose type equals mediaType exactly are considered.
     */
    public URL relatedLinkOfType(String mediaType) {
        return urlFromQuery(String.format("atom:link[@rel='related' and @type='%s']/@href", mediaType));
    }

    public String stringFromQuery(String query) {
        return feed.stringFromQuery(query, node);
    }

    public String summary() {
        return stringFromQuery("atom:summary");
    }

    public String title() {
        return stringFromQuery("atom:title");
    }

    public String uniqueId() {
        return stringFromQuery("atom:id");
    }

    public Date updatedDate() {
        return dateFromQuery("atom:updated");
    }

    public URL urlFromQuery(String query) {
        return feed.urlFromQuery(query, node);
    }

    public Date validityDate() {
        return dateFromQuery("dcterms:valid");
    }
}
