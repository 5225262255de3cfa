/*
 * Extends PatternList with extra PatternLists keyed by Os. Patterns added without an Os go to the
 * inherited list, and others go to the list for their Os, which is created on first use. Adding,
 * merging and clearing carry the per-Os lists along. Matching succeeds on the shared patterns or
 * on those for the Os that SystemProperties.getOs() reports. The methods that change the lists are
 * synchronized.
 */
package com.renrilin.utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A PatternList whose patterns apply to all operating systems, plus one PatternList for each Os
 * with patterns of its own. Matching uses the shared patterns and those of the Os the program
 * runs on.
 */
public class OsPatternList extends PatternList {

    private static final long serialVersionUID = 3563722335151618532L;

    /**
     * Kept in insertion order; an Os has no entry until a pattern is added for it.
     */
    private final Map<Os, PatternList> osPatternLists = new LinkedHashMap<Os, PatternList>();

    public OsPatternList() {
    }

    /**
     * Adds a pattern for the given Os only; a null Os adds it for all.
     */
    public synchronized void addPattern(String regex, Os os) {
        if (os == null) {
            addPattern(regex);
        } else {
            getPatternList(os).addPattern(regex);
        }
    }

    /**
     * Only called from synchronized methods, which guard this unsynchronized map access.
     */
    private PatternList getPatternList(Os os) {
        PatternList list = osPatternLists.get(os);
        if (list == null) {
            list = new PatternList();
            osPatternLists.put(os, list);
        }
        return list;
    }

    /**
     * The Os-specific lists by Os (a copy of the map).
     */
    public synchronized Map<Os, PatternList> getOsPatternLists() {
        return new LinkedHashMap<Os, PatternList>(osPatternLists);
    }

    @Override
    public synchronized void clear() {
        // Both levels are cleared, so a cleared list matches nothing.
        super.clear();
        osPatternLists.clear();
    }

    /**
     * Adds the other list's patterns, and its Os-specific ones when it has any.
     */
    @Override
    public synchronized void addPatterns(IPatternList another) {
        super.addPatterns(another);
        if (another instanceof OsPatternList) {
            // Iterates over a copy of the other list's map and adds each of its Os lists into this
            // list's list for the same Os.
            for (Map.Entry<Os, PatternList> e : ((OsPatternList) another).getOsPatternLists().entrySet()) {
                getPatternList(e.getKey()).addPatterns(e.getValue());
            }
        }
    }

    @Override
    public synchronized void merge(DeltaList<String> deltas) {
        super.merge(deltas);
        // A plain DeltaList changes only the shared patterns.
        if (deltas instanceof OsDeltaList) {
            for (Map.Entry<Os, DeltaList<String>> e : ((OsDeltaList<String>) deltas).getOsDeltaLists().entrySet()) {
                getPatternList(e.getKey()).merge(e.getValue());
            }
        }
    }

    @Override
    public synchronized boolean match(String str) {
        // The shared patterns are tried first; the Os list is consulted only when they fail.
        if (super.match(str)) {
            return true;
        }
        PatternList osList = osPatternLists.get(SystemProperties.getOs());
        // Having no list for the current Os counts as no match.
        return osList != null && osList.match(str);
    }

    @Override
    public synchronized boolean match(File file) {
        if (super.match(file)) {
            return true;
        }
        PatternList osList = osPatternLists.get(SystemProperties.getOs());
        return osList != null && osList.match(file);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // A plain PatternList counts as having no Os lists.
        Map<Os, PatternList> others = (obj instanceof OsPatternList) ? ((OsPatternList) obj).getOsPatternLists()
                : new LinkedHashMap<Os, PatternList>();
        Map<Os, PatternList> mine = getOsPatternLists();
        for (Os os : Os.values()) {
            // Absent and empty Os lists compare equal through patterns(), so an Os entry that
            // holds no patterns equals no entry.
            if (!patterns(mine.get(os)).equals(patterns(others.get(os)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the shared patterns, so lists that differ only in their Os patterns hash
        // alike, which equals allows.
        return getPatternStrings().hashCode();
    }

    private static List<String> patterns(PatternList list) {
        return list == null ? new java.util.ArrayList<String>() : list.getPatternStrings();
    }

    @Override
    public synchronized String toString() {
        return super.toString() + (osPatternLists.isEmpty() ? "" : ", os=" + osPatternLists);
    }
}
