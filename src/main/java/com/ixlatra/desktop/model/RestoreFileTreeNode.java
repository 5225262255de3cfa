/*
 * Represents one restore-tree row in one of three forms chosen by the constructor: a file or
 * folder backed by a FileVersion (the only form whose version can be replaced later), a single
 * Version of its parent's file, or a special row of a SpecialNode kind with an optional
 * unavailable reason. Size, file count, directory status and the sort keys are all derived from
 * whichever of fileVersion and version is set. Special rows have neither and report empty or zero
 * values.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.task.restore.RestorePanel;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;

/**
 * A row of the restore tree: a backed up file or folder (its file version), one version of a
 * file, or a special row (loading, empty, unavailable with its reason, or the search results).
 */
public class RestoreFileTreeNode extends FileTreeNode {

    private FileVersion fileVersion;
    private final Version version;
    private final RestorePanel.UnavailableReason unavailableReason;
    private boolean searching;

    /**
     * A file or folder.
     */
    public RestoreFileTreeNode(final FileVersion fileVersion, final FileTreeNode parent) {
        super(parent);
        this.fileVersion = fileVersion;
        this.version = null;
        this.unavailableReason = null;
        // Only files and bundles take their size from the version's source length; folders keep
        // the size the base class starts with, and isSizeInfoLoaded reports them as not loaded.
        if (!fileVersion.isDirectoryAndNotBundle()) {
            setSize(fileVersion.getVersion().getSourceLength());
        }
    }

    /**
     * One version of the parent's file.
     */
    public RestoreFileTreeNode(final Version version, final FileTreeNode parent) {
        super(parent);
        this.fileVersion = null;
        this.version = version;
        this.unavailableReason = null;
        setSize(version.getSourceLength());
        // A version row has nothing below it to load, so it starts with its children loaded.
        setChildrenLoaded(true);
    }

    /**
     * A special row; for SEARCH it starts as searching.
     */
    public RestoreFileTreeNode(final FileTreeNode parent, final SpecialNode type) {
        this(parent, type, null);
    }

    /**
     * An unavailable row with its reason.
     */
    public RestoreFileTreeNode(final FileTreeNode parent, final SpecialNode type, final RestorePanel.UnavailableReason reason) {
        super(parent, type);
        this.fileVersion = null;
        this.version = null;
        this.unavailableReason = reason;
        // A SEARCH row starts as searching with its children not loaded; every other special row
        // starts with its children loaded.
        this.searching = type == SpecialNode.SEARCH;
        setChildrenLoaded(type != SpecialNode.SEARCH);
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }

    /**
     * A newer file version of the same file replaces the shown one.
     */
    public void setFileVersion(final FileVersion fileVersion) {
        this.fileVersion = fileVersion;
        // The size is recomputed only for files, so a folder keeps its earlier size.
        if (!fileVersion.isDirectoryAndNotBundle()) {
            setSize(fileVersion.getVersion().getSourceLength());
        }
    }

    public Version getVersion() {
        return version;
    }

    public RestorePanel.UnavailableReason getUnavailableReason() {
        return unavailableReason;
    }

    public boolean isSearching() {
        return searching;
    }

    public void setSearching(final boolean searching) {
        this.searching = searching;
    }

    /**
     * Files (and versions) know their size; folders must ask the service.
     */
    public boolean isSizeInfoLoaded() {
        // True for version rows and for files or bundles; false for folders and special rows.
        return version != null || (fileVersion != null && !fileVersion.isDirectoryAndNotBundle());
    }

    public int getFiles() {
        // Counts one file for a file or version row and zero otherwise; this class never computes
        // folder counts.
        return isSizeInfoLoaded() ? 1 : 0;
    }

    public int getDirectories() {
        return 0;
    }

    @Override
    public boolean isDirectory() {
        return fileVersion != null && fileVersion.isDirectoryAndNotBundle();
    }

    @Override
    public String getSortName() {
        if (fileVersion != null) {
            // Version and special rows have no name and sort by the empty string.
            return fileVersion.getBackupFile().getName();
        }
        return "";
    }

    @Override
    public long getSortSize() {
        return getSize();
    }

    @Override
    public long getSortTimestamp() {
        // A version row sorts by its own timestamp, a file row by its file version's, and a
        // special row by zero.
        if (version != null) {
            return version.getTimestamp();
        }
        return fileVersion != null ? fileVersion.getTimestamp() : 0;
    }

    @Override
    public String toString() {
        return "RestoreFileTreeNode[" + (fileVersion != null ? fileVersion.getBackupFile().getSourcePath() : version) + "]";
    }
}
