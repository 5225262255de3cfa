/*
 * Drives the restore panel. One UIListener receives events from the panel, its tree, the restoring
 * portlet and service reply messages. Queries go out through Services. Each reply is first
 * filtered by source and target id, then checked for a query error, then decrypted with its
 * backup's private key before it is fed into the RestoreFileTreeModel. Checking tree nodes records
 * paths in restorePathSet and single-version picks in versionExceptions, while sizeCache gathers
 * per-file-id contents for the totals shown in the file count label. A restore request turns these
 * structures into restore groups on the job, and a successful reply clears them through reset.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.NodeCheckStateChangeEvent;
import com.ixlatra.desktop.events.RestorePanelEvent;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.ixlatra.service.ui.message.ASecureFileVersionsResultMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.CryptoException;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.RestorePath;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestorePanelController implements RestorePanelEvent.Listener, MessageItem.Event.Listener {

    private static final Logger log = Logger.getLogger(RestorePanelController.class.getName());

    private final RestorePanel restorePanel;
    private final RestoreFileTreeModel restoreFileTreeModel;
    /**
     * Holds every path the user has checked or unchecked. Each path carries its own selected flag,
     * which is used both for the totals and as the main restore group.
     */
    private final PathSet restorePathSet = new PathSet();
    /**
     * Keyed by the restore path of the file that owns the checked version node. Because put
     * replaces, each file holds at most one exception version.
     */
    private final Map<Path, RestoreFileTreeNode> versionExceptions = new HashMap<Path, RestoreFileTreeNode>();
    /**
     * Directory, file and byte counts per file id. It is filled from GetFileContents replies, or
     * from size data a node already has.
     */
    private final Map<FileId, FileContents> sizeCache = new HashMap<FileId, FileContents>();
    private final Services services;
    private final IListener listener;

    public RestorePanelController(RestorePanel restorePanel) {
        // Every registration below shares this one listener, which wraps the controller for the
        // panel.
        listener = new UIListener(this, restorePanel);
        this.restoreFileTreeModel = restorePanel.getRestoreFileTreeModel();
        this.restorePanel = restorePanel;
        RestorePanelEvent.Util.addListeners(this.restorePanel, listener);

        this.restorePanel.getRestoringPortlet().addListener(listener, RestoreJobComponent.Event.ControlRestoreEvent.class);
        this.restorePanel.getTree().addListener(listener, NodeCheckStateChangeEvent.class);
        this.restorePanel.addListener(listener);

        /*
         * Register Services Events
         */
        this.services = Services.getInstance();
        // Without a Services instance, no service replies are subscribed.
        if (services != null) {
            services.addListener(listener, SearchFileVersionsResultMessage.class,
                                           GetChildrenFileVersionsResultMessage.class,
                                           GetAllVersionsResultMessage.class,
                                           GetFileContentsResultMessage.class,
                                           AddRestoreResponseMessage.class);
        }
    }

    public void reset() {
        reset(0, 0);
    }

    /**
     * Empties all selection state first, then lets the panel apply the given defaults; the
     * no-argument reset passes zero for both.
     */
    public void reset(final long defaultTargetId, final long defaultSourceId) {
        clear();
        restorePanel.setDefaults(defaultTargetId, defaultSourceId);
    }

    /**
     * Empties the model, the size cache, the selected paths and the version exceptions, and
     * disables the tree widget until new data arrives.
     */
    private void clear() {
        restoreFileTreeModel.clear();
        sizeCache.clear();
        restorePanel.getTree().getTree().setEnabled(false);
        restorePathSet.clear();
        versionExceptions.clear();
    }

    /**
     * A reply counts only when both its source id and target id equal the panel's current ones, so
     * replies to queries for an earlier selection are ignored.
     */
    public boolean isEventForUs(final ABackupQueryMessage event) {
        final boolean sourceMatch = event.getBackupQueryData().getSourceId() == restorePanel.getSourceId();
        final boolean targetMatch = event.getBackupQueryData().getTargetId() == restorePanel.getTargetId();
        return sourceMatch && targetMatch;
    }

    // ///////////////////////////////////////////////////////////
    // MessageItem.Event.Listener
    // ///////////////////////////////////////////////////////////

    @Override
    public void handleEvent(final MessageItem.Event.MessageItemCloseEvent event) {
    }

    @Override
    public void handleEvent(final MessageItem.Event.MessageItemShowPanelEvent event) {
    }

    // ///////////////////////////////////////////////////////////
    // Events from Services
    // ///////////////////////////////////////////////////////////

    private boolean checkForQueryError(final BackupQueryData query) {
        // Any non-null error code is shown on the panel, clears the model and disables the tree. A
        // true result makes the caller stop.
        final BackupQueryErrorCode errorCode = query.getErrorCode();
        if (errorCode != null) {
            setRestoreError(errorCode);
            return true;
        }
        return false;
    }

    private void setRestoreError(final BackupQueryErrorCode errorCode) {
        restorePanel.setBackupQueryErrorCode(errorCode);
        restoreFileTreeModel.clear();
        restorePanel.asyncSetRestoreFileTreeEnabled(false);
    }

    /**
     * Decrypts the {@link SecureFileVersionSet} of the message with the private key of its backup.
     *
     * @param msg
     */
    private FileVersionSet decryptSet(final ASecureFileVersionsResultMessage msg) {
        final SecureFileVersionSet secureSet = msg.getFileVersionSet();
        try {
            // The key is looked up by the backup id carried in the reply's query data.
            final PrivateKey key = restorePanel.getPrivateKey(msg.getBackupQueryData().getBackupId());
            if (key == null) {
                // An empty key store means the keys are not loaded yet, so the reply is dropped
                // quietly. A missing key with other keys present is reported as a crypto error.
                if (restorePanel.isPrivateKeysEmpty()) {
                    // the private keys haven't been loaded yet, so don't report an error
                    return null;
                } else {
                    final DebugException d = new DebugException("No private key. " + msg);
                    log.log(Level.WARNING, d.getMessage(), d);
                    setRestoreError(BackupQueryErrorCode.CRYPTO_EXCEPTION);
                    return null;
                }
            } else {
                // Decrypts with the 128-bit cipher taken from the key.
                return secureSet.toFileVersionSet(key.getCipher128());
            }
        } catch (final CryptoException e) {
            final DebugException d = new DebugException("CryptoException handling " + msg + ", " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            setRestoreError(BackupQueryErrorCode.CRYPTO_EXCEPTION);
            return null;
        }
    }

    public void handleEvent(final SearchFileVersionsResultMessage event) {
        if (!isEventForUs(event)) {
            return;
        }

        if (checkForQueryError(event.getBackupQueryData())) {
            return;
        }

        // Null means an error was already reported or the keys are still pending.
        final FileVersionSet fileVersionSet = decryptSet(event);
        if (fileVersionSet == null) {
            return;
        }

        restoreFileTreeModel.setSearchResult(fileVersionSet);

        // After the model holds the search result, the tree is expanded to show it.
        restorePanel.asyncExpandToSearch();
    }

    public void handleEvent(final GetChildrenFileVersionsResultMessage event) {
        if (!isEventForUs(event)) {
            return;
        }

        if (checkForQueryError(event.getBackupQueryData())) {
            return;
        }

        final FileVersionSet fileVersionSet = decryptSet(event);
        if (fileVersionSet == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        final List<FileVersion> fileVersions = fileVersionSet.getFileVersions();
        final int size = fileVersions.size();
        /*
         * If we have file versions, see if we should expand the tree.
         */
        if (size > 0) {
            restorePanel.asyncSetRestoreFileTreeEnabled(true);
            // True only when this reply lists the root's children.
            final boolean top = FileId.ROOT_ID.equals(event.getBackupQueryData().getFileId());
            // The model returns the nodes whose children changed, and each one is refreshed in the
            // tree asynchronously.
            final Collection<RestoreFileTreeNode> updatedNodes = restoreFileTreeModel.addFileVersionSet(fileVersionSet, top);
            for (final RestoreFileTreeNode updatedNode : updatedNodes) {
                restorePanel.getTree().asyncUpdateChildren(updatedNode);
            }

            final FileVersion firstFileVersion = fileVersions.get(0);
            // A level holding only one directory that is not a bundle is opened automatically: its
            // children are requested at the same timestamp and the tree expands to it. For
            // example, a root containing one folder keeps drilling down until a level has several
            // entries or a file.
            if (size == 1 && firstFileVersion.isDirectoryAndNotBundle()) {
                services.getChildrenFileVersions(restorePanel.getSourceId(), restorePanel.getTargetId(),
                                                 firstFileVersion.getFileId(),
                                                 event.getBackupQueryData().getTimestamp(),
                                                 restorePanel.isIncludeDeleted());
                restorePanel.asyncExpandToNode(firstFileVersion.getFileId());
            } else {
                for (final FileVersion fileVersion : fileVersions) {
                    // A deleted file that is not a directory gets a request for all its versions,
                    // so the GetAllVersions reply can add them to the model.
                    if (!fileVersion.isDirectoryAndNotBundle() && fileVersion.getVersion().isDeleted()) {
                        /*
                         * Gotta check for DELETED versions.
                         */
                        services.getAllVersions(restorePanel.getSourceId(), restorePanel.getTargetId(),
                                                fileVersion.getFileId());
                    }
                }
            }
            restorePanel.asyncSetRestoreFileTreeEnabled(true);
        } else if (restoreFileTreeModel.isEmpty()) {
            /*
             * No file versions and the file tree is empty.
             */
            restoreFileTreeModel.clear();
            // An empty reply while the model is also empty means nothing to browse, so the tree is
            // cleared and disabled. An empty reply for a populated tree marks that node as having
            // no children.
            restorePanel.asyncSetRestoreFileTreeEnabled(false);
        } else if (size == 0) {
            /*
             * Mark this node as having no children.
             */
            restoreFileTreeModel.setNoChildren(event.getBackupQueryData().getFileId());
        }
    }

    public void handleEvent(final GetAllVersionsResultMessage event) {
        if (!isEventForUs(event)) {
            return;
        }

        if (checkForQueryError(event.getBackupQueryData())) {
            return;
        }

        // Merges the version list into the node with the queried file id and refreshes each node
        // that changed.
        final Collection<RestoreFileTreeNode> updatedNodes = restoreFileTreeModel.addVersionSet(
                        event.getBackupQueryData().getFileId(), event.getVersionSet());
        for (final RestoreFileTreeNode updatedNode : updatedNodes) {
            restorePanel.getTree().asyncUpdateChildren(updatedNode);
        }
    }

    public void handleEvent(final GetFileContentsResultMessage event) {
        if (!isEventForUs(event)) {
            return;
        }

        if (checkForQueryError(event.getBackupQueryData())) {
            return;
        }

        final FileContents contents = event.getFileContents();
        // Empty contents are ignored, so the label keeps its current state.
        if (contents.isEmpty()) {
            return;
        }

        // Caching before calculateSizes lets the pending checked path now count in the totals.
        sizeCache.put(contents.getFileId(), contents);

        final FileTotals totals = calculateSizes();
        restorePanel.setFileCountLabel(totals.numDirs, totals.numFiles, totals.numBytes);
    }

    // ///////////////////////////////////////////////////////////
    // Events from Restore Nodes
    // ///////////////////////////////////////////////////////////

    public void handleEvent(final NodeCheckStateChangeEvent event) {
        // A search node is not a file itself, so its check state is applied to each direct child
        // instead.
        final RestoreFileTreeNode node = event.getRestoreFileTreeNode();

        if (node.isSearchNode()) {
            final List<FileTreeNode> children = node.getChildren();
            for (final FileTreeNode child : children) {
                final RestoreFileTreeNode restoreChild = (RestoreFileTreeNode) child;
                handleCheck(restoreChild, event.isChecked());
            }
        } else {
            handleCheck(node, event.isChecked());
        }
    }

    private void handleCheck(final RestoreFileTreeNode node, final boolean checked) {
        boolean calcSizes = true;
        // Three cases: a file or directory node, a version node under a file, or neither. In the
        // last case only the totals are recalculated.
        final FileVersion fileVersion = node.getFileVersion();
        if (fileVersion != null) {
            final BackupFile backupFile = fileVersion.getBackupFile();
            final FileId fileId = backupFile.getFileId();
            final RestorePath path = backupFile.getRestorePath();
            // The selection flag is set on the path before it is added to restorePathSet, and
            // calculateSizes reads that flag.
            path.setSelected(checked);
            restorePathSet.addPath(path);
            // If the node already holds size data, a cache entry is built from the node, unless
            // one exists for this file id.
            if (node.isSizeInfoLoaded()) {
                if (sizeCache.get(fileId) == null) {
                    final FileContents fileContents = new FileContents(fileVersion.getFileId());
                    fileContents.setNumDirectories(node.getDirectories());
                    fileContents.setNumFiles(node.getFiles());
                    fileContents.setSize(node.getSize());
                    sizeCache.put(fileId, fileContents);
                }
            } else {
                // Otherwise sizes are requested only when checking. The label shows that it is
                // calculating, and the totals wait for the GetFileContents reply to arrive.
                if (checked && !sizeCache.containsKey(fileId)) {
                    final long timestamp = restorePanel.getVersionTimestamp();
                    services.getFileContents(restorePanel.getSourceId(), restorePanel.getTargetId(),
                                             fileVersion.getFileId(), timestamp, restorePanel.isIncludeDeleted());
                    restorePanel.setFileCountLabelCalculating();
                    calcSizes = false;
                }
            }
        } else if (node.getVersion() != null) {
            // A version node is keyed by its parent file's restore path. Checking it adds or
            // replaces the exception, and unchecking removes it.
            final RestoreFileTreeNode parent = (RestoreFileTreeNode) node.getParent();
            final RestorePath path = parent.getFileVersion().getBackupFile().getRestorePath();
            if (checked) {
                versionExceptions.put(path, node);
            } else {
                versionExceptions.remove(path);
            }
        }
        if (calcSizes) {
            final FileTotals totals = calculateSizes();
            restorePanel.setFileCountLabel(totals.numDirs, totals.numFiles, totals.numBytes);
        }
    }

    /**
     * Compute final statistics for the restore selection.
     *
     * @return a {@link FileTotals} containing all the summary statistics.
     */
    private FileTotals calculateSizes() {
        // Selected paths add their cached counts and deselected ones subtract them, so an
        // unchecked entry inside a checked folder comes off the folder's totals. For example, a
        // folder with 10 files and 1000 bytes, minus an unchecked 200-byte file inside it, gives 9
        // files and 800 bytes. Paths whose contents are not cached yet add nothing.
        final FileTotals totals = new FileTotals();
        synchronized (restorePathSet) {
            for (final Iterator<?> iterator = restorePathSet.getAllPaths().iterator(); iterator.hasNext();) {
                final Path path = (Path) iterator.next();
                final FileContents fileContents = sizeCache.get(path.getFileId()); // could be null, depending if the info has been fetched yet
                if (fileContents != null) {
                    if (path.isSelected()) {
                        totals.numDirs += fileContents.getNumDirectories();
                        totals.numFiles += fileContents.getNumFiles();
                        totals.numBytes += fileContents.getSize();
                    } else {
                        totals.numDirs -= fileContents.getNumDirectories();
                        totals.numFiles -= fileContents.getNumFiles();
                        totals.numBytes -= fileContents.getSize();
                    }
                }
            }
        }

        synchronized (versionExceptions) {
            // Each version exception counts as one file plus that version's source length.
            for (final RestoreFileTreeNode node : versionExceptions.values()) {
                totals.numFiles += 1;
                totals.numBytes += node.getVersion().getSourceLength();
            }
        }

        // Subtractions can drive the sums below zero, for example when only a deselected path has
        // cached contents, so each total is floored at zero.
        totals.numDirs = Math.max(totals.numDirs, 0);
        totals.numFiles = Math.max(totals.numFiles, 0);
        totals.numBytes = Math.max(totals.numBytes, 0);

        return totals;
    }

    public void handleEvent(final RestoreJobComponent.Event.ControlRestoreEvent event) {
        // Passes the restore id and action from the portlet to the service unchanged.
        services.controlRestore(event.getRestoreId(), event.getAction());
    }

    // ///////////////////////////////////////////////////////////
    // Events from RestorePanel
    // ///////////////////////////////////////////////////////////

    @Override
    public void handleEvent(final RestorePanelEvent.ReloadTreeEvent event) {
        // The ids are read before clear, and a source or target below 1 means nothing is selected,
        // so the tree stays empty.
        final long sourceId = restorePanel.getSourceId();
        final long targetId = restorePanel.getTargetId();

        // set the tree in a good starting state
        clear();

        if (sourceId < 1 || targetId < 1) {
            // let it drop
        } else {
            // The model shows a loading state until the root children reply arrives.
            restoreFileTreeModel.setLoading(true);
            services.getChildrenFileVersions(sourceId, targetId, FileId.ROOT_ID, event.getTimestamp(),
                                             restorePanel.isIncludeDeleted());
        }
    }

    @Override
    public void handleEvent(final RestorePanelEvent.FileSearchEvent event) {
        restoreFileTreeModel.setSearching();
        // Builds a case-insensitive regular expression that matches the search text anywhere in a
        // name. The text is inserted as it is, so regular expression characters in it keep their
        // special meaning.
        final String pattern = "(?i).*" + event.getSearchText() + ".*";
        // The current backup's key bytes travel with the search request.
        final PrivateKey key = restorePanel.getPrivateKey(restorePanel.getBackupId());
        services.searchFileVersions(restorePanel.getSourceId(), restorePanel.getTargetId(), pattern,
                                    event.getTimestamp(), restorePanel.isIncludeDeleted(), key.array());
    }

    @Override
    public void handleEvent(final RestorePanelEvent.LoadFileVersionsEvent event) {
        // Directories load their children at the event's timestamp; files load all their versions.
        if (event.getFileVersion() == null || event.getFileVersion().getBackupFile() == null) {
            // let it drop
        } else if (event.getFileVersion().isDirectoryAndNotBundle()) {
            services.getChildrenFileVersions(restorePanel.getSourceId(), restorePanel.getTargetId(),
                                             event.getFileVersion().getFileId(), event.getTimestamp(),
                                             restorePanel.isIncludeDeleted());
        } else {
            services.getAllVersions(restorePanel.getSourceId(), restorePanel.getTargetId(),
                                    event.getFileVersion().getFileId());
        }
    }

    @Override
    public void handleEvent(final RestorePanelEvent.RestoreEvent event) {
        final long timestamp = restorePanel.getVersionTimestamp();
        final RestoreJob job = event.getJob();

        // Outside Windows, the job is stamped with the current process's user and group ids.
        if (!SystemProperties.isOs(Os.Windows)) {
            final long uid = PosixProcessCommands.getuid();
            job.setOsUid(uid);

            final long gid = PosixProcessCommands.getgid();
            job.setOsGid(gid);
        }

        // add the group for timestamps
        job.addRestoreGroup(restorePathSet, timestamp);

        // add groups and paths for version exceptions
        final Set<Path> exceptionPaths = versionExceptions.keySet();
        // Each exception path becomes its own one-path group restored at its chosen version's
        // timestamp, alongside the main group added above at the panel's timestamp.
        for (final Path exceptionPath : exceptionPaths) {
            final RestoreFileTreeNode exceptionNode = versionExceptions.get(exceptionPath);
            final PathSet exceptionPathSet = new PathSet();
            exceptionPathSet.addPath(exceptionPath);
            job.addRestoreGroup(exceptionPathSet, exceptionNode.getVersion().getTimestamp());
        }

        // set the file totals
        final FileTotals totals = calculateSizes();
        // Uses the same totals as the file count label, version exceptions included.
        job.setNumFilesToRestore(totals.numFiles);
        job.setNumBytesToRestore(totals.numBytes);

        // send the restore job to the service
        services.restoreFiles(job, this);
    }

    // ///////////////////////////////////////////////////////////
    // Events from Services
    // ///////////////////////////////////////////////////////////

    public void handleEvent(final AddRestoreResponseMessage msg) {
        // The request was sent with this controller as its context, so replies to requests from
        // other controllers are ignored.
        if (msg.getContext() != this) {
            return;
        }
        if (msg.isSuccess()) {
            // A successful restore clears all selections and keeps the current source and target
            // as defaults.
            reset(restorePanel.getTargetId(), restorePanel.getSourceId());
        } else {
            restorePanel.showErrors(msg.getErrors());
        }
    }

    // ///////////////////////////////////////////////////////////
    // Inner utility classes
    // ///////////////////////////////////////////////////////////

    /**
     * Stores statistics from calculateSizes.
     */
    private static class FileTotals {

        /**
         * These fields can go negative while calculateSizes sums them, and it floors them at zero
         * before returning.
         */
        int numDirs;
        int numFiles;
        long numBytes;

        FileTotals() {
        }
    }

}
