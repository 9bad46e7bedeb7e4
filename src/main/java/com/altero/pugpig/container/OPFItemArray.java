/*
 * Wraps an array of DOM nodes so callers can loop over them as OPFItem objects. Each item is built
 * only when the iterator reaches it, from the shared package, that node and the query block.
 */
package com.altero.pugpig.container;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.w3c.dom.Node;

public class OPFItemArray implements Iterable<OPFItem> {

    private OPFPackage pkg;
    private Node[] nodes;
    private OPFItemQueryBlock query;

    OPFItemArray(OPFPackage opfPackage, Node[] nodes, OPFItemQueryBlock opfItemQueryBlock) {
        pkg = opfPackage;
        this.nodes = nodes;
        query = opfItemQueryBlock;
    }

    @NonNull
    @Override
    public Iterator<OPFItem> iterator() {
        return new OPFItemIterator();
    }


    class OPFItemIterator implements Iterator<OPFItem> {

        private int index = 0;

        @Override
        public boolean hasNext() {
            // A null node array counts as zero items, so iteration ends at once instead of
            // failing.
            int count = nodes != null ? nodes.length : 0;
            return index < count;
        }

        @Override
        public OPFItem next() {
            // There is no bounds check here, so callers must check hasNext() first; reading past
            // the last node throws ArrayIndexOutOfBoundsException.
            return new OPFItem(pkg, nodes[index++], query);
        }
    }
}
