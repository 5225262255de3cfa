/*
 * Wraps a single-selection TreeViewer around a RemoteDirectoryContentProvider and the label
 * provider above, and reports two event types through its own Publisher. Expanding a node whose
 * children are not yet loaded puts the node in its loading state and sends a LoadChildrenEvent
 * carrying the node. Children then come in through addRemotePath and setChildrenLoaded, which
 * forward to the content provider. A selection change is reduced to the compare path of the first
 * selected RemotePath, kept in selected and returned by getPath, and a ModifyEvent goes out only
 * when that string changes. Several methods cast the content provider, so it must stay a
 * RemoteDirectoryContentProvider.
 */
package com.ixlatra.desktop.components.tree;

import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree viewer for remote directories; children are loaded on demand when a node is expanded.
 */
public class RemoteDirectoryViewer extends TreeViewer {

    /**
     * Delivers LoadChildrenEvent and ModifyEvent to the listeners registered through addListener.
     */
    private final Publisher publisher = new Publisher();

    /**
     * Compare path of the selected RemotePath; null when nothing is selected or the first selected
     * element is not a RemotePath.
     */
    private String selected = null;

    public RemoteDirectoryViewer(final Composite parent) {
        super(parent, SWT.SINGLE | SWT.BORDER);

        setContentProvider(new RemoteDirectoryContentProvider());
        setLabelProvider(new RemoteDirectoryLabelProvider());

        final RemoteDirectoryViewer self = this;

        // PaintItem fires for each item that is drawn. The provider is looked up at paint time, so
        // a label provider that does not implement ICustomCellPainter is simply skipped.
        getTree().addListener(SWT.PaintItem, new org.eclipse.swt.widgets.Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                IBaseLabelProvider provider = getLabelProvider();
                if (provider instanceof ICustomCellPainter) {
                    ICustomCellPainter customPainter = (ICustomCellPainter) provider;
                    final TreeItem treeItem = (TreeItem) event.item;
                    if (customPainter.isCustomCell(treeItem)) {
                        customPainter.paintCustomCell(treeItem, event.gc, event.index, event.getBounds());
                    }
                }
            }
        });

        addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeCollapsed(final TreeExpansionEvent e) {
            }

            @Override
            public void treeExpanded(final TreeExpansionEvent e) {
                final Object node = e.getElement();
                final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) self.getContentProvider();
                final boolean childrenLoaded = cp.isChildrenLoaded(node);
                // Only nodes without loaded children start a request. The node is put into its
                // loading state before the event carries its RemotePath to listeners.
                if (!childrenLoaded) {
                    cp.setLoadingChildren(node);
                    sendEvent(new Event.LoadChildrenEvent((RemotePath) node));
                }
            }
        });

        addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent e) {
                // Kept so the new value can be compared with it after the update below.
                final String previousSelected = self.selected;
                if (e.getSelection().isEmpty()) { // allow end user to clear selection
                    self.selected = null;
                } else if (e.getSelection() instanceof IStructuredSelection) {
                    final IStructuredSelection selection = (IStructuredSelection) e.getSelection();

                    final Object o = selection.getFirstElement();
                    if (o instanceof RemotePath) {
                        final RemotePath path = (RemotePath) o;
                        self.selected = path.getComparePath();
                    } else {
                        // For example, when the first element is a LoadingNode placeholder, the
                        // selection counts as cleared.
                        self.selected = null;
                    }
                }
                // send event
                if (!LangUtils.equals(previousSelected, self.selected)) {
                    self.sendEvent(new FormEvent.ModifyEvent(e));
                }
            }
        });

        // The viewer itself is passed as the input element to the content provider, and expandAll
        // then opens whatever nodes that produces.
        setInput(this);
        expandAll();
    }

    public String getPath() {
        return selected;
    }

    public void clear() {
        final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) getContentProvider();
        cp.clear();
    }

    public void addRemotePath(final List<RemotePath> paths) {
        final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) getContentProvider();
        cp.addRemotePath(paths);
    }

    /**
     * Takes a path string, while the viewer's own events and getPath identify nodes by compare
     * path.
     */
    public void setChildrenLoaded(final String path) {
        final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) getContentProvider();
        cp.setChildrenLoaded(path);
    }

    public RemotePath getRemotePath(final String path) {
        final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) getContentProvider();
        return cp.getRemotePath(path);
    }

    // ----- Events

    public static interface Event {

        /**
         * The event source is the RemotePath. Its compare path is copied once at construction and
         * returned by getPath.
         */
        public static class LoadChildrenEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 144125109639195817L;
            private final String path;

            public LoadChildrenEvent(final RemotePath remotePath) {
                super(remotePath);
                path = remotePath.getComparePath();
            }

            public String getPath() {
                return path;
            }
        }

        public interface Listener {
            public void handleEvent(LoadChildrenEvent event);
        }
    }

    public void sendEvent(final IEvent event) {
        publisher.send(event);
    }

    /**
     * With no event classes given, the listener is subscribed to both event types this viewer
     * sends.
     */
    public void addListener(final IListener l, final Class... eventClassTypes) {
        if (eventClassTypes.length > 0) {
            publisher.addListener(l, eventClassTypes);
        } else {
            publisher.addListener(l, Event.LoadChildrenEvent.class, FormEvent.ModifyEvent.class);
        }
    }

}
