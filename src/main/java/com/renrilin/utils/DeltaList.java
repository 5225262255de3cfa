/*
 * Holds two lists of entries, those to add and those to remove, so that changes to a list can be
 * passed on rather than the whole list. The getters return the live lists, so callers fill a
 * DeltaList by adding to them.
 */
package com.renrilin.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The changes to a list: the entries to add and the entries to remove.
 */
public class DeltaList<T> implements Serializable {

    private static final long serialVersionUID = 6044410813046426915L;

    private final List<T> additions = new ArrayList<T>();
    private final List<T> removals = new ArrayList<T>();

    public List<T> getAdditions() {
        return additions;
    }

    public List<T> getRemovals() {
        return removals;
    }

    @Override
    public String toString() {
        return "DeltaList[additions=" + additions + ", removals=" + removals + "]";
    }
}
