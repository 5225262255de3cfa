/*
 * Lets the user choose which files are backed up by checking nodes in a file tree. The constructor
 * keeps a clone of the configured path set as a snapshot and edits a second clone as nodes are
 * checked. Selection rules built from that edited set decide each node's checked state and ignore
 * type. Root and child listings are requested from Services and arrive later as messages; loadTree
 * walks each selected path down from the roots, and every child reply that has to be waited for
 * restarts the walk. Saving sends a copy of the config holding the edited set, and an error-free
 * reply closes the panel through CloseBackupFileSelectionEvent.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.events.TreeCheckEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupFileTreeModel;
import com.ixlatra.desktop.model.BackupFileTreeNode;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.task.backup.BackupFileTreeContentProvider;
import com.ixlatra.desktop.task.backup.BackupFileTreeLabelProvider;
import com.ixlatra.desktop.task.backup.BackupFileTreeViewer;
import com.ixlatra.desktop.utils.FileTreeSorter;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

public class BackupFileSelectionComponent extends AppComposite implements FormEvent.Listener,
        BackupFileTreeContentProvider.IPathSetProvider, IModelObserver {

    private static final Logger log = Logger.getLogger(BackupFileSelectionComponent.class.getName());

    /**
     * Reply target for child-path requests made by sendChildrenPathsRequest; it is built with this
     * component and its display.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    // IVARS
    private final PathSet originalPathSet;
    /**
     * Paths matching these patterns are left out of the tree unless the show-hidden checkbox is
     * on; a null list filters nothing.
     */
    private final IPatternList hiddenPatterns;
    private final BackupFileTreeModel rootModel = new BackupFileTreeModel();
    /**
     * Compare paths of nodes visited during the current loadTree walk; loadTree clears it at the
     * start of each walk.
     */
    private final Set<String> loadedPaths = new HashSet<String>();
    private final CPGridFormBuilder form;
    /**
     * Mirrors the show-hidden checkbox and is read by isPathIncluded.
     */
    private boolean hidden = false;
    private final PathSet newBackupPaths; // user selects from tree
    private final PathSelectionRules rules;

    // UI
    private final BackupFileTreeViewer backupFileTree;
    private final Loader treeLoader;
    private final Button hiddenButton;
    private final SubmitForm submitForm;

    public BackupFileSelectionComponent(AppComposite parent) {
        super(parent, "Settings.Backup.Selection", SWT.NONE); //$NON-NLS-1$

        final ConfigModel config = ConfigModel.getInstance();
        // Cloned so that edits never touch the config's own set, and so
        // handleModelUpdate(ConfigModel) can spot a change made elsewhere by comparing against
        // this snapshot.
        originalPathSet = (PathSet) config.getPathSet().getValue().clone();
        hiddenPatterns = config.getConfig().serviceBackup.hiddenFiles.getValue();
        newBackupPaths = (PathSet) originalPathSet.clone();

        // The rules combine the edited selection with the user and system excludes, and they drive
        // both the check marks and the ignore types.
        rules = new PathSelectionRules(newBackupPaths, config.getUserExcludes().getValue(),
                config.getSystemExcludes().getValue());
        config.addObserver(this);

        form = new CPGridFormBuilder(this);
        form.layout().compact();
        form.addListeners(this);

        backupFileTree = new BackupFileTreeViewer(this);
        backupFileTree.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        backupFileTree.setContentProvider(new BackupFileTreeContentProvider(this));
        backupFileTree.setLabelProvider(new BackupFileTreeLabelProvider());
        backupFileTree.setSorter(new FileTreeSorter(FileTreeSorter.COLUMN_FILE_NAME, FileTreeSorter.DIRECTION_ASCEND));
        backupFileTree.setInput(rootModel);
        rootModel.addObserver(backupFileTree);
        backupFileTree.addListener(listener, TreeModifiedEvent.class);
        backupFileTree.addListener(listener, TreeCheckEvent.class);
        backupFileTree.addListener(listener, LoadTreeChildrenEvent.class);

        hiddenButton = form.createCheckbox();
        hiddenButton.setBackground(getBackground());
        hiddenButton.setText(getString("showHidden")); //$NON-NLS-1$
        hiddenButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                hidden = hiddenButton.getSelection();
                // Toggling re-requests the root paths so the tree is rebuilt from the roots with
                // the new hidden setting applied by isPathIncluded.
                Services.getInstance().getRootPaths();
            }
        });
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Stops observing the shared config once this panel is gone.
                config.removeObserver(BackupFileSelectionComponent.this);
            }
        });

        treeLoader = new Loader(this);
        treeLoader.setText("loading"); //$NON-NLS-1$
        treeLoader.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        // Start with the tree and checkbox showing and the loader hidden.
        setTreeLoading(false);

        rootModel.addObserver(this);

        submitForm = form.createSubmitRow("button.save", SubmitForm.CancelMode.CANCEL);
        // Save stays disabled until the edited set stops matching the snapshot.
        submitForm.setEnabled(false);
        submitForm.addListeners(this);

        Services.getInstance().addListener(getListener(), GetRootPathsResponseMessage.class,
                UpdateConfigResponseMessage.class);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services.getInstance().removeListener(getListener());
            }
        });
        // Initial request; the roots arrive as a GetRootPathsResponseMessage and are handled
        // below.
        Services.getInstance().getRootPaths();
    }

    /**
     * With unsaved changes, the first call shows a warning and refuses to close, and a call made
     * while that warning is showing closes anyway.
     */
    public boolean close() {
        if (isModified() && !submitForm.isWarning()) {
            submitForm.showWarning("save.warning");
            return false;
        }
        setTreeLoading(false);
        return true;
    }

    @Override
    public void handleModelUpdate(ConfigModel config) {
        PathSet configPathSet = config.getPathSet().getValue();
        // The config's current set no longer matches the snapshot taken at construction.
        if (!configPathSet.matches(originalPathSet)) {
            // Someone must have canceled or applied the file selection panel.
            sendEvent(new Event.CloseBackupFileSelectionEvent(this));
        }
    }

    public void handleEvent(GetRootPathsResponseMessage msg) {
        rootModel.setFileSystemRoots(msg.getRoots());
    }

    /**
     * save passes this component as the context, so replies to other components' config updates
     * are ignored by the identity check.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        // Only process events from self
        if (msg.getContext() != this) {
            return;
        }
        // Errors are shown only while the widget exists; an empty list closes the panel through
        // showErrors.
        if (!isDisposed()) {
            showErrors(msg.getErrors());
        }
    }

    /**
     * Ignored while hidden. With nothing selected there is nothing to expand, so the tree is
     * simply shown; otherwise the selection is walked again from the roots.
     */
    public void handleModelUpdate(BackupFileTreeModel model) {
        if (!isVisible()) {
            return;
        }
        log.entering("BackupFileSelectionPanel", "handleModelUpdate");
        if (newBackupPaths == null || newBackupPaths.isEmpty()) {
            setTreeLoading(false);
        } else {
            // Gotta recursively expand out from the roots.
            loadTree();
        }
        submitForm.setEnabled(isModified());
        submitForm.layout(true, true);
    }

    /**
     * Expansion and the child request run later on the UI thread, so disposal is checked again
     * inside the runnable. A null full path makes the reply fill in only this node and not restart
     * the walk.
     */
    public void handleEvent(LoadTreeChildrenEvent event) {
        if (isDisposed()) {
            return;
        }
        final BackupFileTreeNode node = (BackupFileTreeNode) event.getElement();
        final BackupFileSelectionComponent self = this;
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (self.isDisposed()) {
                    return;
                }
                backupFileTree.setExpandedState(node, true);
                sendChildrenPathsRequest(node, null);
            }
        });
    }

    /**
     * Only the edited set changes here; the Save button's state is updated by the
     * TreeModifiedEvent handler.
     */
    public void handleEvent(TreeCheckEvent event) {
        BackupFileTreeNode node = (BackupFileTreeNode) event.getSource();
        Path path = node.getPath();
        path.setSelected(event.isChecked());

        // Clone the path, because the node path is shared with the UI.
        Path copy = new Path(path.getComparePath(), path.isDirectory());
        copy.setSelected(path.isSelected());

        // Record the backup file selection.
        newBackupPaths.addPath(copy);
    }

    /**
     * The context is the two-element array built by sendChildrenPathsRequest: the parent node,
     * then the full path being walked, or null. Each child takes its ignore type from the rules'
     * code, and code 0 children are collected so they can be checked. A non-empty full path means
     * loadTree stopped to wait for this reply, so the whole walk is restarted. Otherwise only this
     * node is refreshed and its code 0 children are checked.
     */
    public void receiveMessage(GetChildrenPathsResultMessage msg) {
        log.entering("BackupFileSelectionPanel", "handleEvent", new Object[] { msg });
        Object[] ctx = (Object[]) msg.getContext();
        BackupFileTreeNode parent = (BackupFileTreeNode) ctx[0];
        String fullPath = (String) ctx[1];
        log.fine("GetChildrenPathsResultMessage - " + parent.getComparePath());
        // Create children for this parent.
        Collection<RemotePath> children = msg.getChildren();
        List<FileTreeNode> selectedChildren = new ArrayList<FileTreeNode>();
        for (RemotePath child : children) {
            FileTreeNode newNode = new BackupFileTreeNode(child, parent);
            int selectedCode = rules.getSelectedCode(child);
            // The code is used as an ordinal of SelectedCode, so it must fall within that enum's
            // range.
            newNode.setIgnoreType(PathSelectionRules.SelectedCode.values()[selectedCode]);
            if (selectedCode == 0) {
                selectedChildren.add(newNode);
            }
            parent.addChild(newNode);
        }
        parent.setLoadingChildren(false);
        // Marks the node loaded so the next walk recurses into these children and does not request
        // them again.
        parent.setChildrenLoaded(true);
        if (LangUtils.hasValue(fullPath)) {
            loadTree();
        } else {
            backupFileTree.refresh(parent, true);
            for (FileTreeNode child : selectedChildren) {
                backupFileTree.setChecked(child, true);
                backupFileTree.updateParents(child, true);
            }
        }
    }

    public void handleEvent(TreeModifiedEvent event) {
        submitForm.setEnabled(isModified());
    }

    /**
     * Modified means the edited set no longer matches the snapshot taken at construction.
     */
    public boolean isModified() {
        boolean equal = true;

        PathSet oldPathSet = originalPathSet;
        if (newBackupPaths == null) {
            return oldPathSet == null;
        } else {
            equal = newBackupPaths.matches(oldPathSet);
            return !equal;
        }
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        save();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        submitForm.setEnabled(isModified());
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        sendEvent(new Event.CloseBackupFileSelectionEvent(this));
    }

    /**
     * Swaps the tree and checkbox for the loader, or back again, and returns focus to the tree
     * when loading ends.
     */
    private void setTreeLoading(boolean loading) {
        SWTUtil.setVisible(backupFileTree.getTree(), !loading);
        SWTUtil.setVisible(hiddenButton, !loading);
        SWTUtil.setVisible(treeLoader, loading);
        treeLoader.setRunning(loading);
        layout(true, true);
        if (!loading) {
            backupFileTree.getTree().setFocus();
        }
    }

    /**
     * Resets the tree, clears every check, and collapses all nodes. It then walks each selected
     * path, in the reverse of getAllPaths order, starting from its top-level name. If a walk must
     * fetch children, it returns with the loader running and receiveMessage calls it again once
     * they arrive. Only a pass that completes without waiting hides the loader.
     */
    private void loadTree() {
        // The method is re-entered after each child reply, so the start is logged only when the
        // loader is not already running.
        if (!treeLoader.isRunning()) {
            log.fine("Loading BackupFileSelectionTree");
        }
        setTreeLoading(true);
        backupFileTree.reset();
        loadedPaths.clear();

        // clear selection
        Collection<FileTreeNode> treeRoots = rootModel.getRoots();
        List<FileTreeNode> fileRoots = new ArrayList<FileTreeNode>();
        for (FileTreeNode node : treeRoots) {
            fileRoots.add(node);
        }
        for (FileTreeNode node : treeRoots) {
            backupFileTree.setSubtreeChecked(node, false);
        }
        backupFileTree.collapseAll();
        // With no roots yet, the loader stays showing until a later model update starts the walk
        // again.
        if (fileRoots.isEmpty()) {
            return;
        }

        List<Path> reversedList = new ArrayList<Path>(newBackupPaths.getAllPaths());
        Collections.reverse(reversedList);
        for (Path path : reversedList) {
            String filePath = path.getComparePath();
            // Examples: "/a/b" splits into "", "a", "b", so the root name is "/";
            // "/Volumes/Disk/x" gives "/Volumes/Disk/".
            String[] pathParts = filePath.split("/");
            boolean volumePath = filePath.startsWith("/Volumes/");
            String name;
            if (volumePath && pathParts.length > 2) {
                name = "/Volumes/" + pathParts[2];
            } else {
                name = (pathParts.length > 0) ? pathParts[0] : "";
            }
            name += "/";
            boolean loadingChildren = loadTreeChildren(fileRoots, name, filePath, 1);
            if (loadingChildren) {
                return;
            }
        }
        // Reached only when every selected path was walked without waiting for a reply.
        log.fine("Finished loading BackupFileSelectionTree in " + treeLoader.getStopwatch().toString());
        setTreeLoading(false);

    }

    private String indent(int level) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < level; i++) {
            b.append("  ");
        }
        return b.toString();
    }

    /**
     * currentPath is the prefix, ending in "/", expected at this level. Every node at this level
     * is recorded and checked according to the rules. An exact match with fullPath ends the walk,
     * and a prefix match descends one segment. Returns true when a child request was sent, and
     * callers then stop walking.
     */
    private boolean loadTreeChildren(List<FileTreeNode> childNodes, String currentPath, String fullPath, int level) {
        // Skips a full path whose node was already visited earlier in this walk.
        if (loadedPaths.contains(fullPath)) {
            log.finer(indent(level) + "SKIP (already loaded) - " + fullPath);
            return false;
        }
        for (FileTreeNode n : childNodes) {
            BackupFileTreeNode node = (BackupFileTreeNode) n;
            String nodePath = node.getComparePath();
            loadedPaths.add(nodePath);
            boolean check = rules.isSelected(node.getPath());

            backupFileTree.setChecked(node, check);
            backupFileTree.updateParents(node, check);

            if (nodePath.equals(fullPath)) {
                // Walked to a full match of this dir. Shortcut!
                log.finer(indent(level + 1) + nodePath + "  (update parents)");
                backupFileTree.updateParents(node, check);
            } else if (nodePath.equals(currentPath)) {
                if (node.isChildrenLoaded()) {
                    // Get the subpath and recurse
                    log.finer(indent(level + 1) + nodePath + "  (expanding)");
                    backupFileTree.setExpandedState(node, true);
                    // Extends the prefix by one segment. For fullPath "/a/b/c": "/" becomes "/a/",
                    // then "/a/b/", then the whole "/a/b/c", because no slash follows.
                    int nextSlash = fullPath.indexOf("/", currentPath.length() + 1);
                    int lastIndex = (nextSlash >= 0) ? nextSlash + 1 : fullPath.length();
                    String newPath = fullPath.substring(0, lastIndex);
                    boolean loadingChildren = loadTreeChildren(node.getChildren(), newPath, fullPath, level + 1);
                    if (loadingChildren) {
                        return true;
                    }
                } else {
                    // Load the children and recurse
                    log.finer(indent(level + 1) + nodePath + "  (loading children)");
                    sendChildrenPathsRequest(node, fullPath);
                    // Returning true unwinds every caller; the reply restarts loadTree.
                    return true;
                }
            } else {
                log.finer(indent(level + 1) + nodePath);
            }
        }
        return false;
    }

    /**
     * Content filter for the tree. It excludes the "/Volumes/" container itself (compared without
     * case), paths with selected code 3, and hidden-pattern matches while show-hidden is off.
     */
    public boolean isPathIncluded(final Path file) {
        if (file.getComparePath().equalsIgnoreCase("/Volumes/")) {
            return false;
        }
        int selectedCode = rules.getSelectedCode(file);
        if (selectedCode == 3) {
            return false;
        }

        String filePath = file.getComparePath();
        boolean hiddenFile = ((hiddenPatterns != null) && hiddenPatterns.match(filePath) && !hidden);
        if (hiddenFile) {
            return false;
        }

        return true;
    }

    /**
     * Saves only when the selection has changed; otherwise it just closes the panel.
     */
    public void save() {
        if (!isModified()) {
            sendEvent(new Event.CloseBackupFileSelectionEvent(this));
            return;
        }

        submitForm.setLoading();

        // Build a new config with just our interesting stuff included.
        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Throwable e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, de.toString() + "", de);
            return;
        }
        sc.serviceBackup.backup.backupPaths.pathSet.setValue(newBackupPaths);
        // The reply comes back as an UpdateConfigResponseMessage whose context is this component.
        Services.getInstance().updateConfig(sc, this);

    }

    private void showErrors(Collection<CPErrors.Error> errors) {
        submitForm.showErrors(errors);
        if (errors.isEmpty()) {
            sendEvent(new Event.CloseBackupFileSelectionEvent(this));
        }
    }

    /**
     * The array order, node then full path, is what receiveMessage reads back.
     */
    private void sendChildrenPathsRequest(BackupFileTreeNode node, String fullPath) {
        Services.getInstance().getChildrenPaths(node.getPath(), responseProxy, new Object[] { node, fullPath });
    }

    // API
    public void revert() {
        // Re-walks the tree from the current edited set; it does not restore the snapshot.
        handleModelUpdate(rootModel);
    }

    // EVENTS

    public interface Event {

        /**
         * Sent when the panel should close: on cancel, on an unchanged save, on a save without
         * errors, or when the config's path set changes elsewhere.
         */
        public static class CloseBackupFileSelectionEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -6165386120408929380L;

            public CloseBackupFileSelectionEvent(Object source) {
                super(source);
            }

        }

        public interface Listener {
            public void handleEvent(CloseBackupFileSelectionEvent e);
        }
    }

    /**
     * Registers a listener only for the close event.
     */
    public void addListener(IListener l) {
        addListener(l, Event.CloseBackupFileSelectionEvent.class);
    }
}
