/*
 * Converts each Path of a PathSet into a SecurePath whose compare path is built from the FileIds
 * of the path and all its ancestors, keeping its directory and selected flags. A null PathSet
 * gives an empty set.
 */
package com.renrilin.io.path;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a {@link PathSet} into the {@link SecurePathSet} sent to backup targets.
 */
public class SecurePathSetBuilder {

    public static SecurePathSet buildSecurePathSet(PathSet pathSet) {
        SecurePathSet set = new SecurePathSet();
        if (pathSet != null) {
            for (Path path : pathSet.getAllPaths()) {
                set.addSecurePath(buildSecurePath(path));
            }
        }
        return set;
    }

    /**
     * The ids of the path and its parents come from their safe paths, as for the files backed up.
     */
    static SecurePath buildSecurePath(Path path) {
        List<FileId> ids = new ArrayList<FileId>();
        String safePath = path.getSafePath();
        // Walks upward one parent at a time, inserting each id at the front, so the list runs from
        // the topmost ancestor down to the path itself. The loop ends when getParentPath returns
        // null.
        while (safePath != null) {
            ids.add(0, FileId.getFileId(safePath));
            String parent = Path.getParentPath(safePath);
            safePath = parent != null ? Path.getSafePath(parent) : null;
        }
        String secureComparePath = SecurePath.getSecureComparePath(ids, path.isDirectory());
        return new SecurePath(secureComparePath, path.isDirectory(), path.isSelected());
    }
}
