/*
 * Keeps a sorted set of SecurePath entries, each a compare path with a directory flag and a
 * selected flag, and answers whether a given compare path should count as selected. Every read and
 * write locks the set itself, so adds, copies and queries from different threads each see the
 * whole set in one state. A query takes the longest entry that contains the path as the deciding
 * one. A directory is also kept when some selected entry lies beneath it.
 */
package com.renrilin.io.path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The selected and unselected backup paths as {@link SecurePath}s, which a backup target uses to tell whether a file
 * it holds is still selected for backup.
 */
public class SecurePathSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TreeSet<SecurePath> paths = new TreeSet<SecurePath>();

    public SecurePathSet() {
    }

    /**
     * Adds the path, replacing an entry for the same path.
     */
    public void addSecurePath(SecurePath path) {
        synchronized (paths) {
            // An entry like the given one but with the opposite selected flag is removed before
            // adding. TreeSet.add keeps an element already present rather than replacing it.
            paths.remove(new SecurePath(path.getSecureComparePath(), path.isDirectory(), !path.isSelected()));
            paths.add(path);
        }
    }

    public List<SecurePath> getAllPaths() {
        synchronized (paths) {
            // Returns a copy, so callers can iterate without holding the lock or seeing later
            // changes.
            return new ArrayList<SecurePath>(paths);
        }
    }

    /**
     * @return true if the file is selected through the nearest entry at or above it, or if it is a directory holding
     *         a selected entry (so it must be kept as a parent)
     */
    public boolean isSelectedOrParent(String secureComparePath, boolean directory) {
        synchronized (paths) {
            SecurePath nearest = null;
            // Linear scan for the longest containing entry. Example: with /a selected and /a/b
            // unselected, both contain /a/b/c, and the longer /a/b wins, so the file is not
            // selected. On equal lengths the first entry in set order is kept, because the test is
            // strictly greater.
            for (SecurePath path : paths) {
                if (path.contains(secureComparePath)) {
                    if (nearest == null
                        || path.getSecureComparePath().length() > nearest.getSecureComparePath().length()) {
                        nearest = path;
                    }
                }
            }
            if (nearest != null && nearest.isSelected()) {
                return true;
            }
            if (directory) {
                // The trailing slash keeps a sibling with a longer name from matching. Example:
                // directory /a becomes /a/, so a selected /ab/x does not start with it and does
                // not keep /a.
                String parentPath = secureComparePath.endsWith("/") ? secureComparePath : secureComparePath + "/";
                for (SecurePath path : paths) {
                    if (path.isSelected() && path.getSecureComparePath().startsWith(parentPath)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public String toString() {
        synchronized (paths) {
            return "SecurePathSet" + paths;
        }
    }
}
