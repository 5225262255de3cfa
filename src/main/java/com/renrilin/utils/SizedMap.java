/*
 * A LinkedHashMap kept in access order that evicts its least recently used entry once an insert
 * takes it past maxSize.
 */
package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries that drops the least recently used entry when full.
 */
public class SizedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = -4393452871924813525L;

    private final int maxSize;

    public SizedMap(int maxSize) {
        // The true flag orders entries by access, so get and put move an entry to the end and
        // eviction picks the one touched least recently.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insert; e.g. with maxSize 2, a third key evicts whichever of the
        // first two was used less recently.
        return size() > maxSize;
    }
}
