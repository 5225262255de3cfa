/*
 * Keeps the restore tree's top rows, an index of every browsed file row by FileId, and an optional
 * search row whose children are search results and the folders expanded below them. Every mutator
 * changes this state under the model's own lock and calls notifyUpdate only after leaving it;
 * readers get an index entry or a copy of the top rows. Loaded file versions arrive through
 * addFileVersionSet, the versions of one file through addVersionSet, and empty folders through
 * setNoChildren. Each of these is applied both to the indexed row and to any matching row below
 * the search row. Special rows (loading, empty, unavailable, search) are inserted and removed
 * around these calls.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.task.restore.RestorePanel;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.io.path.FileId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The restore tree: the backed up files and folders as far as they were loaded, by file id,
 * the versions of files, and while searching the search results. Every change tells the
 * observers.
 */
public class RestoreFileTreeModel extends Model {

    private final List<FileTreeNode> roots = new ArrayList<FileTreeNode>();
    /**
     * Covers the browsed tree only: rows under the search row are never put here and are found by
     * walking them with addSearchRows.
     */
    private final Map<FileId, RestoreFileTreeNode> nodes = new HashMap<FileId, RestoreFileTreeNode>();
    /**
     * Null until a search starts; it is inserted at the front of roots, and setUnavailable and
     * clear drop it.
     */
    private RestoreFileTreeNode searchNode;

    /**
     * A copy of the top rows.
     */
    public synchronized Collection<FileTreeNode> getRootNodes() {
        return new ArrayList<FileTreeNode>(roots);
    }

    public void clear() {
        synchronized (this) {
            roots.clear();
            nodes.clear();
            searchNode = null;
        }
        notifyUpdate();
    }

    /**
     * True while no file is in the tree.
     */
    public synchronized boolean isEmpty() {
        // Only the index counts, so a tree that holds nothing but special rows or search results
        // is empty.
        return nodes.isEmpty();
    }

    /**
     * While loading the top shows one loading row.
     */
    public void setLoading(final boolean loading) {
        synchronized (this) {
            // Earlier loading, empty or unavailable rows go first, so repeated calls never stack
            // placeholders; file rows and the search row stay.
            removeSpecialRoots();
            if (loading) {
                roots.add(0, new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.LOADING));
            }
        }
        notifyUpdate();
    }

    /**
     * Shows one unavailable row with the reason in place of the tree.
     */
    public void setUnavailable(final RestorePanel.UnavailableReason reason) {
        synchronized (this) {
            // Everything goes, the search row included, so results show again only after
            // setSearching or setSearchResult.
            roots.clear();
            nodes.clear();
            searchNode = null;
            roots.add(new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.UNAVAILABLE, reason));
        }
        notifyUpdate();
    }

    private void removeSpecialRoots() {
        for (final Iterator<FileTreeNode> i = roots.iterator(); i.hasNext();) {
            final FileTreeNode n = i.next();
            if (n.isLoadingNode() || n.isEmptyNode() || n.isUnavailableNode()) {
                i.remove();
            }
        }
    }

    public synchronized RestoreFileTreeNode getNode(final FileId fileId) {
        return nodes.get(fileId);
    }

    public synchronized RestoreFileTreeNode getSearchNode() {
        return searchNode;
    }

    /**
     * Adds the file versions under their parent folder's rows (in the tree and among the search
     * results), or at the top. Returns the rows whose children changed (the top itself is not a row).
     */
    public Collection<RestoreFileTreeNode> addFileVersionSet(final FileVersionSet set, final boolean top) {
        // A set so that a parent gaining several children is reported once, in the order it was
        // first touched.
        final Collection<RestoreFileTreeNode> updated = new LinkedHashSet<RestoreFileTreeNode>();
        synchronized (this) {
            if (top) {
                // Only a top-level load clears the placeholders at the top; loading a folder's
                // children leaves them.
                removeSpecialRoots();
            }
            // For each file version: first mirror it under every copy of its parent below the
            // search row, skipping copies that already show the file; then, unless the parent
            // exists only among the search results, update or create the file's indexed row.
            for (final FileVersion fv : set.getFileVersions()) {
                final FileId parentId = fv.getBackupFile().getParentFileId();
                final List<RestoreFileTreeNode> searchParents = new ArrayList<RestoreFileTreeNode>();
                // Top-level entries have no parent row, so the search results are walked only for
                // child loads. Example: a folder that is open both in the tree and among the
                // results gives one entry in searchParents, and the file is also added to the
                // indexed folder further down.
                if (!top) {
                    addSearchRows(searchNode, parentId, searchParents);
                }
                for (final RestoreFileTreeNode parent : searchParents) {
                    final List<RestoreFileTreeNode> known = new ArrayList<RestoreFileTreeNode>();
                    addSearchRows(parent, fv.getFileId(), known);
                    if (known.isEmpty()) {
                        addChild(parent, new RestoreFileTreeNode(fv, parent), updated);
                    }
                }
                // The parent was found only below the search row; going on would put the file into
                // the index with a null parent, and so at the top.
                if (!searchParents.isEmpty() && !nodes.containsKey(parentId)) {
                    continue;
                }
                final RestoreFileTreeNode existing = nodes.get(fv.getFileId());
                // A known file keeps its row, children and state and only takes the new version;
                // it is not reported as updated.
                if (existing != null) {
                    existing.setFileVersion(fv);
                    continue;
                }
                // With top, every file becomes a root even when its parent is indexed; without
                // top, a parent missing from the index also makes the file a root.
                final RestoreFileTreeNode parent = top ? null : nodes.get(parentId);
                final RestoreFileTreeNode node = new RestoreFileTreeNode(fv, parent);
                nodes.put(fv.getFileId(), node);
                if (parent == null) {
                    roots.add(node);
                } else {
                    addChild(parent, node, updated);
                }
            }
        }
        notifyUpdate();
        return updated;
    }

    /**
     * Swaps the parent's loading or empty placeholder for the real child and marks the parent's
     * children as loaded and no longer loading, then records the parent as updated.
     */
    private static void addChild(final RestoreFileTreeNode parent, final RestoreFileTreeNode node,
            final Collection<RestoreFileTreeNode> updated) {
        removeSpecialChildren(parent);
        parent.addChild(node);
        parent.setLoadingChildren(false);
        parent.setChildrenLoaded(true);
        updated.add(parent);
    }

    /**
     * Adds the rows of the file found under the row, at any depth.
     */
    private static void addSearchRows(final FileTreeNode row, final FileId fileId, final List<RestoreFileTreeNode> found) {
        // The search row is null until a search starts, which makes the walk find nothing.
        if (row == null) {
            return;
        }
        for (final FileTreeNode child : row.getChildren()) {
            // Every row below the search row is taken to be a RestoreFileTreeNode; rows without a
            // file version never match, but their children are still walked.
            final FileVersion fv = ((RestoreFileTreeNode) child).getFileVersion();
            if (fv != null && fv.getFileId().equals(fileId)) {
                found.add((RestoreFileTreeNode) child);
            }
            // Recurses into every child, matches included, so a file shown at several depths is
            // found at each of them.
            addSearchRows(child, fileId, found);
        }
    }

    private static void removeSpecialChildren(final FileTreeNode parent) {
        for (final Iterator<FileTreeNode> i = parent.getChildren().iterator(); i.hasNext();) {
            final FileTreeNode n = i.next();
            if (n.isLoadingNode() || n.isEmptyNode()) {
                i.remove();
            }
        }
    }

    /**
     * Puts the versions of a file under it, newest first. Returns the file's row, if known.
     */
    public Collection<RestoreFileTreeNode> addVersionSet(final FileId fileId, final VersionSet versionSet) {
        final Collection<RestoreFileTreeNode> updated = new ArrayList<RestoreFileTreeNode>();
        synchronized (this) {
            final RestoreFileTreeNode node = nodes.get(fileId);
            if (node != null && versionSet != null) {
                // Existing version rows are replaced wholesale, so a repeated answer does not
                // duplicate them.
                node.getChildren().clear();
                final List<Version> versions = versionSet.getVersions();
                // Walks the list backwards, so the last entry comes first: with versions [v1, v2,
                // v3] the rows read v3, v2, v1.
                for (int i = versions.size() - 1; i >= 0; i--) {
                    node.addChild(new RestoreFileTreeNode(versions.get(i), node));
                }
                node.setLoadingChildren(false);
                node.setChildrenLoaded(true);
                // The result stays empty when the file has no indexed row or versionSet is null;
                // copies of the file below the search row get no versions here.
                updated.add(node);
            }
        }
        notifyUpdate();
        return updated;
    }

    /**
     * The folder turned out empty: its rows show one empty row.
     */
    public void setNoChildren(final FileId fileId) {
        synchronized (this) {
            final List<RestoreFileTreeNode> rows = new ArrayList<RestoreFileTreeNode>();
            // Gathers every copy of the folder below the search row plus its indexed row, which is
            // null when the folder exists only among the search results and is then skipped.
            addSearchRows(searchNode, fileId, rows);
            rows.add(nodes.get(fileId));
            for (final RestoreFileTreeNode node : rows) {
                if (node == null) {
                    continue;
                }
                node.getChildren().clear();
                node.addChild(new RestoreFileTreeNode(node, FileTreeNode.SpecialNode.EMPTY));
                node.setLoadingChildren(false);
                node.setChildrenLoaded(true);
            }
        }
        notifyUpdate();
    }

    /**
     * A search started: the top shows the searching row above the tree.
     */
    public void setSearching() {
        synchronized (this) {
            // A new search replaces the old row and its results instead of adding a second search
            // row.
            if (searchNode != null) {
                roots.remove(searchNode);
            }
            searchNode = new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.SEARCH);
            roots.add(0, searchNode);
        }
        notifyUpdate();
    }

    /**
     * The found files go under the search row.
     */
    public void setSearchResult(final FileVersionSet set) {
        synchronized (this) {
            // Results may arrive without an earlier setSearching, so the row is created here in
            // that case.
            if (searchNode == null) {
                searchNode = new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.SEARCH);
                roots.add(0, searchNode);
            }
            // Earlier results and any folders opened under them are dropped; the new result rows
            // are not added to the index.
            searchNode.getChildren().clear();
            for (final FileVersion fv : set.getFileVersions()) {
                searchNode.addChild(new RestoreFileTreeNode(fv, searchNode));
            }
            // Ends the searching state that the SEARCH constructor set.
            searchNode.setSearching(false);
            searchNode.setChildrenLoaded(true);
        }
        notifyUpdate();
    }
}
