/*
 * Comparator that a JFace viewer calls for each pair of FileTreeNode elements: the column fixed at
 * construction picks the key, name, size or date, and the direction scales the result.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.FileTreeNode;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts file tree nodes by a column (name, size or date) in either direction; folders always
 * come before files.
 */
@SuppressWarnings("deprecation")
public class FileTreeSorter extends ViewerSorter {

    public static final int COLUMN_FILE_NAME = 0;
    public static final int COLUMN_SIZE = 1;
    public static final int COLUMN_DATE = 2;

    /**
     * compare multiplies its result by the direction, so 1 keeps ascending order and -1 reverses
     * it.
     */
    public static final int DIRECTION_ASCEND = 1;

    private final int column;
    private final int direction;

    public FileTreeSorter(final int column, final int direction) {
        this.column = column;
        this.direction = direction;
    }

    @Override
    public int compare(final Viewer viewer, final Object e1, final Object e2) {
        // Elements that are not FileTreeNodes compare as equal to anything.
        if (!(e1 instanceof FileTreeNode) || !(e2 instanceof FileTreeNode)) {
            return 0;
        }
        final FileTreeNode n1 = (FileTreeNode) e1;
        final FileTreeNode n2 = (FileTreeNode) e2;
        // This returns before the direction is applied, so folders lead in both directions.
        if (n1.isDirectory() != n2.isDirectory()) {
            return n1.isDirectory() ? -1 : 1;
        }
        int compare;
        switch (column) {
        case COLUMN_SIZE:
            compare = Long.compare(n1.getSortSize(), n2.getSortSize());
            break;
        case COLUMN_DATE:
            compare = Long.compare(n1.getSortTimestamp(), n2.getSortTimestamp());
            break;
        default:
            // Null names count as empty, so such nodes come first when ascending. This default
            // branch also serves any column number other than size or date.
            final String s1 = n1.getSortName() != null ? n1.getSortName() : "";
            final String s2 = n2.getSortName() != null ? n2.getSortName() : "";
            compare = s1.compareToIgnoreCase(s2);
            break;
        }
        return direction * compare;
    }
}
