/*
 * Holds a backup selection as a string of hex file ids from the root down, with flags for
 * directory and selected, so paths can be matched and ordered without their names.
 * getSecureComparePath builds the string, and contains tests whether another compare path is this
 * one or, for a directory, lies beneath it by prefix. compareTo orders by the string, then puts
 * selected before not selected. equals follows compareTo and hashCode uses the string alone, so
 * equal paths hash alike.
 */
package com.renrilin.io.path;

import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.util.List;

/**
 * A backup path in a form that names no folder or file: its secure compare path lists the file ids of the path and
 * of each of its parents, from the root down, as hex separated by '/', e.g. "id(/)/id(/Users)/id(/Users/bob)/" for
 * the directory /Users/bob. A backup target can match its files against it through their parent ids alone.
 */
public class SecurePath implements Serializable, Comparable<SecurePath> {

    private static final long serialVersionUID = 1L;

    private static final char SEPARATOR = '/';

    private final String secureComparePath;
    private final boolean directory;
    private final boolean selected;

    public SecurePath(String secureComparePath, boolean directory, boolean selected) {
        this.secureComparePath = secureComparePath;
        this.directory = directory;
        this.selected = selected;
    }

    /**
     * @param idsFromRoot the file ids of the root, each parent in turn and the file itself
     * @return the secure compare path of the file
     */
    public static String getSecureComparePath(List<FileId> idsFromRoot, boolean directory) {
        StringBuilder sb = new StringBuilder();
        // Ids are joined with '/' between them, and a directory gets a trailing '/', e.g. ids A
        // and B give "A/B/" for a directory and "A/B" for a file.
        for (int i = 0; i < idsFromRoot.size(); i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(ByteArray.asHex(idsFromRoot.get(i).array()));
        }
        if (directory) {
            sb.append(SEPARATOR);
        }
        return sb.toString();
    }

    public String getSecureComparePath() {
        return secureComparePath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * @return true if the given secure compare path is this path or lies beneath it
     */
    public boolean contains(String childSecureComparePath) {
        if (childSecureComparePath.equals(secureComparePath)) {
            return true;
        }
        // Thanks to the trailing '/', only children match by prefix, e.g. "A/B/" contains "A/B/C"
        // but not "A/BC".
        return directory && childSecureComparePath.startsWith(secureComparePath);
    }

    public int compareTo(SecurePath another) {
        int compare = secureComparePath.compareTo(another.secureComparePath);
        if (compare == 0) {
            // With equal strings, a selected path sorts before an unselected one.
            compare = selected == another.selected ? 0 : selected ? -1 : 1;
        }
        return compare;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SecurePath && compareTo((SecurePath) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Hashing the string alone is consistent with equals, since paths that compare equal have
        // equal strings.
        return secureComparePath.hashCode();
    }

    @Override
    public String toString() {
        // A leading "+" marks a selected path and "-" an unselected one.
        return (selected ? "+" : "-") + secureComparePath;
    }
}
