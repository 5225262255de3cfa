/*
 * A JFace viewer filter that hides restore-tree nodes whose version time, or else file-version
 * time, is later than the cut-off given at construction.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.RestoreFileTreeNode;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the restore tree as it was at a time: files and versions backed up after it are left
 * out. A time of 0 or less shows everything; rows that are not files or versions always show.
 */
public class RestoreFileFilter extends ViewerFilter {

    private final long timestamp;

    public RestoreFileFilter(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
        if (timestamp <= 0 || !(element instanceof RestoreFileTreeNode)) {
            return true;
        }
        final RestoreFileTreeNode node = (RestoreFileTreeNode) element;
        // The version is checked before the file version, so when both are set only the version
        // decides. Example: cut-off 1000, version 900, file version 1100 shows the node.
        if (node.getVersion() != null) {
            // Equal times pass, so a backup made exactly at the cut-off is shown.
            return node.getVersion().getTimestamp() <= timestamp;
        }
        if (node.getFileVersion() != null) {
            return node.getFileVersion().getTimestamp() <= timestamp;
        }
        return true;
    }
}
