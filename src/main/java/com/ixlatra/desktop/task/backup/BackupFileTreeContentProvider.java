/*
 * Supplies a JFace tree viewer with backup nodes. Roots come from a BackupFileTreeModel input and
 * children from each BackupFileTreeNode, and both pass through the IPathSetProvider filter. While
 * a folder's isLoadingChildren flag is set, the folder gets a single cached placeholder node in
 * place of its children. The cache is cleared whenever the input changes, so placeholders never
 * outlive the tree they were made for.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.BackupFileTreeModel;
import com.ixlatra.desktop.model.BackupFileTreeNode;
import com.ixlatra.desktop.model.FileTreeNode;
import com.renrilin.io.path.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the backup selection tree: the model's roots, then the loaded children of each
 * folder, leaving out the paths the provider does not include. A folder whose children are being
 * loaded shows one loading node.
 */
public class BackupFileTreeContentProvider implements ITreeContentProvider {

    /**
     * Decides which paths the tree shows.
     */
    public interface IPathSetProvider {
        /**
         * Called for every root and child on each fetch, so the answer may change between
         * refreshes.
         */
        boolean isPathIncluded(Path path);
    }

    private static final Object[] NONE = new Object[0];

    /**
     * Asked per node by filter; it decides which roots and children appear at all.
     */
    private final IPathSetProvider provider;

    /**
     * One loading node per folder, so the viewer sees the same element while it loads.
     */
    private final Map<FileTreeNode, BackupFileTreeNode> loadingNodes = new WeakHashMap<FileTreeNode, BackupFileTreeNode>();

    public BackupFileTreeContentProvider(final IPathSetProvider provider) {
        this.provider = provider;
    }

    @Override
    public Object[] getElements(final Object inputElement) {
        // Any input other than a BackupFileTreeModel, null included, gives an empty tree.
        if (!(inputElement instanceof BackupFileTreeModel)) {
            return NONE;
        }
        return filter(((BackupFileTreeModel) inputElement).getRoots());
    }

    @Override
    public Object[] getChildren(final Object parentElement) {
        if (!(parentElement instanceof BackupFileTreeNode)) {
            return NONE;
        }
        final BackupFileTreeNode node = (BackupFileTreeNode) parentElement;
        // The loading flag takes precedence over whatever children the node already has, so a
        // folder being reloaded shows only the placeholder.
        if (node.isLoadingChildren()) {
            BackupFileTreeNode loading = loadingNodes.get(node);
            if (loading == null) {
                loading = new BackupFileTreeNode(node);
                loadingNodes.put(node, loading);
            }
            return new Object[] { loading };
        }
        return filter(node.getChildren());
    }

    /**
     * Every node in the collection must be a BackupFileTreeNode, otherwise the cast throws
     * ClassCastException. Nodes with a null path are dropped before the provider is asked, so
     * isPathIncluded never receives null. The order of the collection is kept.
     */
    private Object[] filter(final Collection<FileTreeNode> nodes) {
        final List<FileTreeNode> result = new ArrayList<FileTreeNode>();
        for (final FileTreeNode n : nodes) {
            final BackupFileTreeNode node = (BackupFileTreeNode) n;
            if (node.getPath() != null && provider.isPathIncluded(node.getPath())) {
                result.add(node);
            }
        }
        return result.toArray();
    }

    @Override
    public Object getParent(final Object element) {
        // Uses the model's parent link, which JFace needs to find and reveal an element inside the
        // tree.
        return (element instanceof FileTreeNode) ? ((FileTreeNode) element).getParent() : null;
    }

    /**
     * A folder not loaded yet may have children.
     */
    @Override
    public boolean hasChildren(final Object element) {
        if (!(element instanceof BackupFileTreeNode)) {
            return false;
        }
        final BackupFileTreeNode node = (BackupFileTreeNode) element;
        // Files never get an expander.
        if (!node.isDirectory()) {
            return false;
        }
        // A folder not loaded yet reports true without any fetch. A loaded folder goes through
        // getChildren and therefore through the filter: a folder whose children are all excluded
        // shows no expander. A folder that is loading counts its one placeholder.
        return !node.isChildrenLoaded() || getChildren(node).length > 0;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // Placeholders belong to the old input's nodes, so they are dropped here.
        loadingNodes.clear();
    }
}
