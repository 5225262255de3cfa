/*
 * Supplies the restore tree viewer from a RestoreFileTreeModel: top rows from getRootNodes, then
 * each node's children. A node with its loading flag set gets one cached placeholder row made with
 * SpecialNode.LOADING. hasChildren decides expanders from the search state, the file version and
 * whether children are loaded. The placeholder cache is cleared whenever the input changes.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the restore tree: the model's top rows, then the children of each row. A row whose
 * children are being loaded shows one loading row; folders and files not loaded yet may have
 * children (files have their versions).
 */
class RestoreFileTreeContentProvider implements ITreeContentProvider {

    private static final Object[] NONE = new Object[0];

    /**
     * One loading row per row, so the viewer sees the same element while it loads.
     */
    private final Map<FileTreeNode, RestoreFileTreeNode> loadingNodes = new WeakHashMap<FileTreeNode, RestoreFileTreeNode>();

    public Object[] getElements(final Object inputElement) {
        if (!(inputElement instanceof RestoreFileTreeModel)) {
            return NONE;
        }
        // No filtering here, unlike the backup tree: every root node is shown in model order.
        return ((RestoreFileTreeModel) inputElement).getRootNodes().toArray();
    }

    public Object[] getChildren(final Object parentElement) {
        if (!(parentElement instanceof RestoreFileTreeNode)) {
            return NONE;
        }
        final RestoreFileTreeNode node = (RestoreFileTreeNode) parentElement;
        // The loading flag takes precedence over any children the node already holds.
        if (node.isLoadingChildren()) {
            RestoreFileTreeNode loading = loadingNodes.get(node);
            if (loading == null) {
                loading = new RestoreFileTreeNode(node, FileTreeNode.SpecialNode.LOADING);
                loadingNodes.put(node, loading);
            }
            return new Object[] { loading };
        }
        return node.getChildren().toArray();
    }

    public Object getParent(final Object element) {
        return (element instanceof FileTreeNode) ? ((FileTreeNode) element).getParent() : null;
    }

    public boolean hasChildren(final Object element) {
        if (!(element instanceof RestoreFileTreeNode)) {
            return false;
        }
        final RestoreFileTreeNode node = (RestoreFileTreeNode) element;
        // A search node has an expander while the search is running or once it has results.
        if (node.isSearchNode()) {
            return node.isSearching() || !node.getChildren().isEmpty();
        }
        // Any other node without a file version is a leaf, whatever its children.
        if (node.getFileVersion() == null) {
            return false;
        }
        // A row not loaded yet offers an expander so it can be opened. Once loaded, it keeps the
        // expander only if children actually came.
        return !node.isChildrenLoaded() || !node.getChildren().isEmpty();
    }

    public void dispose() {
    }

    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // The cached placeholders belonged to the old input's nodes.
        loadingNodes.clear();
    }
}
