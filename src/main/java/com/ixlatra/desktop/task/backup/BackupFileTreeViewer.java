/*
 * Extends a checkbox tree so that checks apply to whole subtrees and roll up to ancestors as
 * checked, unchecked or grayed. A check change sets the subtree, fires TreeCheckEvent, recomputes
 * the ancestors, and then fires TreeModifiedEvent with whether anything is still checked.
 * Expanding an unloaded folder sets its loading flag and refreshes it, so the content provider
 * shows a placeholder, and then fires LoadTreeChildrenEvent for the loader. Model updates rebuild
 * the tree synchronously on the display thread.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.components.AppCheckboxTreeViewer;
import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.events.TreeCheckEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.model.BackupFileTreeModel;
import com.ixlatra.desktop.model.BackupFileTreeNode;
import com.ixlatra.desktop.model.FileTreeNode;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 * The tree to choose the files to back up. Checking a node checks or unchecks everything under
 * it and sends a TreeCheckEvent (the node is the source) and a TreeModifiedEvent; parents show
 * gray when only some of their children are checked. Opening a folder whose children are not
 * loaded marks it loading and sends a LoadTreeChildrenEvent.
 */
public class BackupFileTreeViewer extends AppCheckboxTreeViewer {

    public BackupFileTreeViewer(final Composite parent) {
        super(parent, SWT.BORDER);

        addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(final CheckStateChangedEvent event) {
                final BackupFileTreeNode node = (BackupFileTreeNode) event.getElement();
                final boolean checked = event.getChecked();
                // A node that may not be checked is returned to the state it had before the click,
                // and no events are sent.
                if (!node.isCheckable()) {
                    setChecked(node, !checked);
                    return;
                }
                // Clearing the gray mark comes first, because the node now fully matches its own
                // check.
                setGrayed(node, false);
                setSubtreeChecked(node, checked);
                sendEvent(new TreeCheckEvent(node, checked));
                // Ancestors are recomputed only after the subtree is set, since updateParents
                // reads the children's check and gray states.
                updateParents(node, checked);
                // Counts every checked element, including grayed-checked parents, so the flag is
                // false only when nothing at all is checked.
                sendEvent(new TreeModifiedEvent(BackupFileTreeViewer.this, getCheckedElements().length > 0));
            }
        });

        addTreeListener(new ITreeViewerListener() {
            public void treeCollapsed(final TreeExpansionEvent event) {
            }

            public void treeExpanded(final TreeExpansionEvent event) {
                final BackupFileTreeNode node = (BackupFileTreeNode) event.getElement();
                // Both flags are tested so that expanding again while a load is pending sends no
                // second request.
                if (!node.isChildrenLoaded() && !node.isLoadingChildren()) {
                    // The flag must be set before refresh, because the refresh makes the content
                    // provider return the placeholder for this node.
                    node.setLoadingChildren(true);
                    refresh(node);
                    sendEvent(new LoadTreeChildrenEvent(BackupFileTreeViewer.this, node));
                }
            }
        });
    }

    /**
     * A folder whose children are not loaded yet has none to show when the tree asks for them (as
     * checking a subtree does), and keeps its expander, so it can still be opened.
     */
    @Override
    protected void createChildren(final Widget widget) {
        super.createChildren(widget);
        // updatePlus asks the content provider's hasChildren again for the item. That is what
        // keeps the expander on a folder whose children are not loaded.
        if (widget instanceof Item && widget.getData() != null) {
            updatePlus((Item) widget, widget.getData());
        }
    }

    /**
     * Shows each parent of the node checked when all its children are, unchecked when none are,
     * and gray otherwise.
     */
    public void updateParents(final FileTreeNode node, final boolean check) {
        // Recursion stops at a root. The check argument is passed along unchanged.
        final FileTreeNode parent = node.getParent();
        if (parent == null) {
            return;
        }
        boolean all = true;
        boolean none = true;
        for (final FileTreeNode child : parent.getChildren()) {
            // Children that cannot be checked do not count toward the result.
            if (!child.isCheckable()) {
                continue;
            }
            // A grayed child counts as neither fully checked nor empty. For example, with A
            // checked and B unchecked, all and none both end false, and the parent turns gray.
            final boolean c = getChecked(child) && !getGrayed(child);
            final boolean partly = getGrayed(child);
            all &= c;
            none &= !c && !partly;
        }
        // When every checkable child is fully checked the parent is checked. A parent with no
        // checkable children leaves none true and ends up unchecked.
        if (all && !none) {
            setGrayChecked(parent, false);
            setChecked(parent, true);
        } else if (none) {
            // setGrayChecked(false) clears both the gray mark and the check.
            setGrayChecked(parent, false);
        } else {
            setGrayChecked(parent, true);
        }
        // Walks up one level at a time, so every ancestor is recomputed from its own children
        // after the lower ancestors have been updated.
        updateParents(parent, check);
    }

    /**
     * New roots: the tree shows them before the model's later observers walk it.
     */
    public void handleModelUpdate(final BackupFileTreeModel model) {
        final Tree tree = getTree();
        if (tree.isDisposed()) {
            return;
        }
        // syncExec blocks the calling thread until the rebuild has run, which is what orders the
        // tree before later observers.
        tree.getDisplay().syncExec(new Runnable() {
            public void run() {
                if (!tree.isDisposed()) {
                    // built again from the new roots: no item of an old root (an open folder and
                    // its children) is kept
                    setInput(getInput());
                }
            }
        });
    }

    /**
     * Clears every check and gray mark.
     */
    public void reset() {
        // Only the viewer's marks are cleared. Nodes that are not checkable, and the model, are
        // left alone.
        setCheckedElements(new Object[0]);
        setGrayedElements(new Object[0]);
    }
}
