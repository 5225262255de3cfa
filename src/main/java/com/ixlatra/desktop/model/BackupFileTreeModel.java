/*
 * Holds the top-level nodes of the backup selection tree: setFileSystemRoots replaces them, under
 * the object's lock, with one parentless BackupFileTreeNode per path, and getRoots hands out a
 * snapshot so callers can iterate it while the roots are being replaced.
 */
package com.ixlatra.desktop.model;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The roots (drives, volumes) of the backup selection tree. Setting new roots starts a new tree
 * and tells the observers.
 */
public class BackupFileTreeModel extends Model {

    private final List<FileTreeNode> roots = new ArrayList<FileTreeNode>();

    /**
     * A copy of the root nodes.
     */
    public synchronized Collection<FileTreeNode> getRoots() {
        return new ArrayList<FileTreeNode>(roots);
    }

    public void setFileSystemRoots(final Collection<RemotePath> paths) {
        synchronized (this) {
            roots.clear();
            if (paths != null) {
                for (final RemotePath p : paths) {
                    roots.add(new BackupFileTreeNode(p, null));
                }
            }
        }
        // Called after the lock is released; a null paths collection still notifies, with an empty
        // tree.
        notifyUpdate();
    }
}
