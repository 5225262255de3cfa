/*
 * Wraps one RemotePath as a node of the backup selection tree and answers the name, existence,
 * directory and sort queries from that path. The one-argument constructor builds the path-less
 * loading placeholder. Every query copes with the null path: the name is empty, the node counts as
 * existing, it is not a directory and its compare path is null.
 */
package com.ixlatra.desktop.model;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

/**
 * A file or folder of the computer in the backup selection tree; a node without a path is the
 * loading placeholder of its parent.
 */
public class BackupFileTreeNode extends FileTreeNode {

    private final RemotePath remotePath;

    public BackupFileTreeNode(final RemotePath remotePath, final BackupFileTreeNode parent) {
        super(parent);
        this.remotePath = remotePath;
    }

    /**
     * The loading placeholder under the parent.
     */
    public BackupFileTreeNode(final BackupFileTreeNode parent) {
        super(parent, SpecialNode.LOADING);
        this.remotePath = null;
    }

    public RemotePath getRemotePath() {
        return remotePath;
    }

    public Path getPath() {
        return remotePath;
    }

    public String getComparePath() {
        return remotePath != null ? remotePath.getComparePath() : null;
    }

    /**
     * The last part of the path; a root shows its whole path.
     */
    public String getName() {
        if (remotePath == null) {
            return "";
        }
        final String name = remotePath.getName();
        // A root such as a drive has a null or empty last part, so its safe path is shown instead.
        return name == null || name.length() == 0 ? remotePath.getSafePath() : name;
    }

    public boolean exists() {
        // A placeholder has no path and so reports true here.
        return remotePath == null || remotePath.exists();
    }

    @Override
    public boolean isDirectory() {
        return remotePath != null && remotePath.isDirectory();
    }

    @Override
    public String getSortName() {
        return getName();
    }

    @Override
    public long getSortSize() {
        return getSize();
    }

    @Override
    public long getSortTimestamp() {
        // Every node reports zero, so the timestamp gives no order among these nodes.
        return 0;
    }

    @Override
    public String toString() {
        return "BackupFileTreeNode[" + getComparePath() + "]";
    }
}
