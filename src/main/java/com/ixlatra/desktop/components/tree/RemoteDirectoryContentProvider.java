/*
 * Keeps three structures keyed by compare path: every folder received, the placeholders of folders
 * being loaded, and the folders whose load has finished. The tree shape is not stored; each call
 * finds it by scanning paths for parent paths. Mutators take the lock, then call refresh after
 * releasing it. refresh runs viewer.refresh at once on the display thread or posts it there.
 * Readers are synchronized, so they see the maps as a whole.
 */
package com.ixlatra.desktop.components.tree;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * Holds the remote folders known so far, by compare path. Folders whose parent is not known are
 * the roots; a folder being loaded shows a LoadingNode. Each change refreshes the viewer on its
 * display thread.
 */
public class RemoteDirectoryContentProvider implements ITreeContentProvider {

    private static final Object[] NONE = new Object[0];

    /**
     * Insertion order keeps roots and children in arrival order; replacing a known folder keeps
     * its old place.
     */
    private final Map<String, RemotePath> paths = new LinkedHashMap<String, RemotePath>();
    private final Map<String, LoadingNode> loading = new HashMap<String, LoadingNode>();
    private final Set<String> loaded = new HashSet<String>();
    private Viewer viewer;

    @Override
    public void inputChanged(final Viewer v, final Object oldInput, final Object newInput) {
        // The viewer is only recorded; refresh does nothing until this has been called.
        this.viewer = v;
    }

    @Override
    public void dispose() {
    }

    @Override
    public synchronized Object[] getElements(final Object inputElement) {
        final List<RemotePath> roots = new ArrayList<RemotePath>();
        for (final RemotePath p : paths.values()) {
            final String parent = p.getParentPath();
            // A folder is a root while its parent has not arrived; once the parent arrives, it
            // moves under it on the next refresh.
            if (parent == null || !paths.containsKey(parent)) {
                roots.add(p);
            }
        }
        return roots.toArray();
    }

    @Override
    public synchronized Object[] getChildren(final Object parentElement) {
        if (!(parentElement instanceof RemotePath)) {
            return NONE;
        }
        final String key = ((RemotePath) parentElement).getComparePath();
        final LoadingNode node = loading.get(key);
        // While loading, the placeholder takes the place of any children already known.
        if (node != null) {
            return new Object[] { node };
        }
        final List<RemotePath> children = new ArrayList<RemotePath>();
        for (final RemotePath p : paths.values()) {
            // Each call scans all known folders and compares their parent path with this folder's
            // compare path.
            if (key.equals(p.getParentPath())) {
                children.add(p);
            }
        }
        return children.toArray();
    }

    @Override
    public synchronized Object getParent(final Object element) {
        if (element instanceof LoadingNode) {
            return ((LoadingNode) element).getParent();
        }
        if (element instanceof RemotePath) {
            final String parent = ((RemotePath) element).getParentPath();
            return parent != null ? paths.get(parent) : null;
        }
        return null;
    }

    /**
     * A folder not loaded yet may have children; a loaded one has them if any are known.
     */
    @Override
    public synchronized boolean hasChildren(final Object element) {
        if (!(element instanceof RemotePath)) {
            return false;
        }
        final RemotePath path = (RemotePath) element;
        if (!path.isDirectory()) {
            return false;
        }
        if (!loaded.contains(path.getComparePath())) {
            // An unloaded folder reports children so the tree offers to expand it.
            return true;
        }
        // After loading, a folder with no subfolders loses its expander.
        return getChildren(element).length > 0;
    }

    public synchronized boolean isChildrenLoaded(final Object node) {
        return (node instanceof RemotePath) && loaded.contains(((RemotePath) node).getComparePath());
    }

    public void setLoadingChildren(final Object node) {
        if (node instanceof RemotePath) {
            synchronized (this) {
                loading.put(((RemotePath) node).getComparePath(), new LoadingNode(node));
            }
            // refresh is called outside the lock; viewer.refresh calls back into the synchronized
            // getters.
            refresh();
        }
    }

    public void setChildrenLoaded(final String path) {
        synchronized (this) {
            loading.remove(path);
            // The key must be the same compare path used in setLoadingChildren, or the placeholder
            // stays.
            loaded.add(path);
        }
        refresh();
    }

    public void clear() {
        synchronized (this) {
            paths.clear();
            loading.clear();
            loaded.clear();
        }
        refresh();
    }

    /**
     * Adds folders; a known one is replaced.
     */
    public void addRemotePath(final List<RemotePath> remotePaths) {
        synchronized (this) {
            for (final RemotePath p : remotePaths) {
                paths.put(p.getComparePath(), p);
            }
        }
        refresh();
    }

    public synchronized RemotePath getRemotePath(final String path) {
        return paths.get(path);
    }

    private void refresh() {
        // Copied to a local, so the Runnable uses the same viewer even if inputChanged runs again.
        final Viewer v = viewer;
        if (v == null || v.getControl() == null || v.getControl().isDisposed()) {
            return;
        }
        final Display display = v.getControl().getDisplay();
        final Runnable r = new Runnable() {
            public void run() {
                // Checked again because the control may be disposed before a posted refresh runs.
                if (!v.getControl().isDisposed()) {
                    v.refresh();
                }
            }
        };
        // Runs at once on the display thread; any other thread posts the refresh with asyncExec.
        if (display.getThread() == Thread.currentThread()) {
            r.run();
        } else {
            display.asyncExec(r);
        }
    }
}
