/*
 * Extends DeltaList with extra DeltaLists keyed by Os, kept in insertion order. The inherited
 * lists hold the changes that apply whatever the Os. Access to the map is synchronized.
 */
package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DeltaList for all operating systems plus one DeltaList for each Os that has changes of its own.
 */
public class OsDeltaList<T> extends DeltaList<T> {

    private static final long serialVersionUID = -2431370337018226424L;

    private final Map<Os, DeltaList<T>> osDeltaLists = new LinkedHashMap<Os, DeltaList<T>>();

    /**
     * The DeltaList of the Os, created when it has none yet.
     */
    public synchronized DeltaList<T> getDeltaList(Os os) {
        // Creates the list on first use, so callers can add to the returned list without checking
        // for null.
        DeltaList<T> list = osDeltaLists.get(os);
        if (list == null) {
            list = new DeltaList<T>();
            osDeltaLists.put(os, list);
        }
        return list;
    }

    public synchronized Map<Os, DeltaList<T>> getOsDeltaLists() {
        // Copies only the map; its DeltaList values are the same objects this list holds.
        return new LinkedHashMap<Os, DeltaList<T>>(osDeltaLists);
    }

    @Override
    public String toString() {
        return super.toString() + ", os=" + osDeltaLists;
    }
}
