/*
 * Drives the restore task. A combo lists each of the user's computers paired with each destination
 * that holds its backup. Choosing an entry sets sourceId and targetId and reloads. A reload first
 * makes sure a key is available, prompting for the data password when one is needed, and then asks
 * the controller through RestorePanelEvents to fill the tree, load versions, search or restore.
 * The controller's answers come back through the public setters, which use asyncRun to touch
 * widgets on the display thread. Keys given during the session are kept per source computer for
 * later reloads and restores.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.RestorePanelEvent;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.io.path.FileId;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The restore task: choose a backup (a computer of the user and the destination holding its
 * backup), browse or search its files as of a time, check the ones to restore and start the
 * restore; the restores under way show below. The panel sends RestorePanelEvents for its
 * controller to act on, and shows what the controller gives back.
 */
public class RestorePanel extends TaskPanel {

    /**
     * Why the file tree cannot be shown.
     */
    public enum UnavailableReason {
        /**
         * getUnavailableReasonName turns each value into a text key.
         */
        NO_BACKUPS, DESTINATION_OFFLINE
    }

    public interface Event {
        /**
         * Asks for the restore task, optionally at one backup.
         */
        public static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 4189336474707536436L;
            private final long targetGuid;
            private final long sourceGuid;

            public ShowPanelEvent() {
                // Guids of 0 mean no backup was asked for. onShow then keeps the current choice,
                // or picks a default when there is none.
                this(null, 0, 0);
            }

            public ShowPanelEvent(final Object source, final long targetGuid, final long sourceGuid) {
                super(source);
                this.targetGuid = targetGuid;
                this.sourceGuid = sourceGuid;
            }

            public long getTargetGuid() {
                return targetGuid;
            }

            public long getSourceGuid() {
                return sourceGuid;
            }
        }
    }

    public static String getUnavailableReasonName(final UnavailableReason reason) {
        // The key is "RestorePanel.unavailable." followed by the value's name, for example
        // "RestorePanel.unavailable.NO_BACKUPS". A null reason leaves the key ending in the dot.
        return CPText.getString(RestorePanel.class.getSimpleName() + ".unavailable." + (reason != null ? reason.name() : ""));
    }

    private final UserModel user;
    private final RestoreFileTreeModel restoreFileTreeModel = new RestoreFileTreeModel();
    /**
     * Keyed by source computer guid, not by BackupId, so one key serves every destination that
     * holds that computer's backup.
     */
    private final Map<Long, PrivateKey> privateKeys = new HashMap<Long, PrivateKey>();
    /**
     * Each entry is {source guid, target guid}. Entry i matches combo item i, so refreshBackups
     * must always rebuild both together.
     */
    private final List<long[]> backups = new ArrayList<long[]>();

    private final CPGridFormBuilder form;
    private final Combo backupCombo;
    private final Text searchText;
    private final Button includeDeleted;
    private final RestoreFileTreeViewer tree;
    private final Label fileCount;
    private final RestoreOptionsSelector options;
    private final Label errors;
    private final Button restoreButton;
    private final RestoringPortlet restoringPortlet;
    /**
     * Created only in the constructor, and only for the user's own backups when the data password
     * is missing.
     */
    private MissingDataPasswordMessage dataPasswordMessage;
    /**
     * Null unless a key is needed. It is made on demand by askDataPassword and disposed once a
     * password is given.
     */
    private RestoreDataPasswordPrompt dataPasswordPrompt;

    /**
     * 0 means no backup is chosen. restore, search and the restore button all check for a positive
     * id.
     */
    private long sourceId;
    private long targetId;

    public RestorePanel(final Composite parent) {
        this(parent, UserListModel.getInstance().getMyUser());
    }

    /**
     * The restore of the user's backups; for another user than this one it serves a guest
     * restore window.
     */
    public RestorePanel(final Composite parent, final UserModel user) {
        super(parent, CPImage.TaskTab.RESTORE, false);
        this.user = user;
        setBackground(CPColor.BACKGROUND);

        form = new CPGridFormBuilder(this);
        form.layout().margin(15, 15).columns(3);

        form.createLabel("restoreFrom");
        backupCombo = form.createCombo();
        form.layout(backupCombo).fill(true, false).span(2);
        backupCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final int index = backupCombo.getSelectionIndex();
                // getSelectionIndex gives -1 with nothing selected, and the bound keeps the index
                // inside backups.
                if (index >= 0 && index < backups.size()) {
                    select(backups.get(index)[0], backups.get(index)[1]);
                }
            }
        });

        searchText = form.createTextInput();
        form.layout(searchText).fill(true, false);
        final Button searchButton = form.createButton("button.search");
        searchButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                search();
            }
        });
        includeDeleted = form.createCheckbox("showDeleted");
        includeDeleted.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Deleted files change which rows exist, so the tree is fetched again.
                reload();
            }
        });

        tree = new RestoreFileTreeViewer(this);
        form.layout(tree.getTree()).fill(true, true).span(3);
        tree.getTree().setHeaderVisible(true);
        tree.setContentProvider(new RestoreFileTreeContentProvider());
        tree.setLabelProvider(new RestoreFileTreeLabelProvider(this));
        tree.setInput(restoreFileTreeModel);
        // The viewer observes the model, so the controller's changes to restoreFileTreeModel reach
        // the tree.
        restoreFileTreeModel.addObserver(tree);
        // The tree's TreeModifiedEvents come to this panel's listener, which enables or disables
        // the restore button.
        tree.addListener(getListener(), TreeModifiedEvent.class);
        tree.addTreeListener(new ITreeViewerListener() {
            public void treeCollapsed(final TreeExpansionEvent event) {
            }

            public void treeExpanded(final TreeExpansionEvent event) {
                loadChildren((RestoreFileTreeNode) event.getElement());
            }
        });

        fileCount = form.createLabel();
        fileCount.setForeground(CPColor.FADED_TEXT);
        form.layout(fileCount).fill(true, false).span(3);

        options = new RestoreOptionsSelector(this);
        form.layout(options).fill(true, false).span(3);
        options.addListener(getListener());

        errors = form.createLabel();
        errors.setForeground(CPColor.ERROR_TEXT);
        form.layout(errors).fill(true, false).span(3);
        SWTUtil.setVisible(errors, false);

        // Two empty cells push the button into the third column, where it is aligned right.
        form.skip();
        form.skip();
        restoreButton = form.createButton("button.restore");
        form.layout(restoreButton).align(SWT.RIGHT, SWT.DEFAULT);
        // Stays disabled until a TreeModifiedEvent reports checked files.
        restoreButton.setEnabled(false);
        restoreButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                restore();
            }
        });

        final AppModel appModel = AppModel.getInstance();
        restoringPortlet = new RestoringPortlet(this, user, appModel.getRestoreJobQueueModel(), appModel.getBackupStats());
        form.layout(restoringPortlet).fill(true, false).span(3);

        if (user.isSelf() && appModel.getSystem().getSecurityKeyType() != null
                && appModel.getSystem().isPrivateDataPasswordMissing()) {
            dataPasswordMessage = new MissingDataPasswordMessage(this);
            dataPasswordMessage.create();
            form.layout(dataPasswordMessage).fill(true, false).span(3);
            // Moving above null puts the message first among the panel's children, at the top.
            dataPasswordMessage.moveAbove(null);
            dataPasswordMessage.addListener(getListener());
        }

        // Fills the combo but selects nothing. The first onShow picks a backup.
        refreshBackups();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    /**
     * Registers the listener for the events of the messages shown in the panel.
     */
    @Override
    public void addListener(final IListener l) {
        addListener(l, MessageItem.Event.MessageItemCloseEvent.class, MessageItem.Event.MessageItemShowPanelEvent.class);
    }

    @Override
    public void onShow(final IEvent event) {
        super.onShow(event);
        if (event instanceof Event.ShowPanelEvent) {
            final Event.ShowPanelEvent show = (Event.ShowPanelEvent) event;
            // A request for either guid picks that backup even when another one is already shown.
            if (show.getTargetGuid() > 0 || show.getSourceGuid() > 0) {
                setDefaults(show.getTargetGuid(), show.getSourceGuid());
                return;
            }
        }
        // Later shows without a request keep the user's earlier choice.
        if (sourceId == 0) {
            setDefaults(0, 0);
        }
    }

    /**
     * The backups of the user: each of its computers with each destination holding its backup.
     */
    private void refreshBackups() {
        backups.clear();
        // Cleared together with backups so that indexes stay aligned.
        backupCombo.removeAll();
        final ComputerListModel computers = ComputerListModel.getInstance();
        for (final Long source : computers.getRestorableComputers(user.getUserId())) {
            final ComputerModel sourceModel = computers.getComputer(source);
            for (final Long target : computers.getRestoreLocations(source)) {
                final ComputerModel targetModel = computers.getComputer(target);
                backups.add(new long[] { source, target });
                backupCombo.add(getString("backupOn", sourceModel.getDisplayName(),
                        targetModel != null ? targetModel.getDisplayName() : String.valueOf(target)));
            }
        }
    }

    /**
     * Shows the backup of the source on the target; with no such backup the first backup, if any.
     */
    public void setDefaults(final long defaultTargetId, final long defaultSourceId) {
        refreshBackups();
        int index = backups.isEmpty() ? -1 : 0;
        for (int i = 0; i < backups.size(); i++) {
            final long[] b = backups.get(i);
            // A target of 0 or less accepts any destination of the source. With backups
            // [{5,7},{5,9}], (0,5) picks index 0 and (9,5) picks index 1. (9,6) matches nothing,
            // so index 0 is kept as the default.
            if (b[0] == defaultSourceId && (defaultTargetId <= 0 || b[1] == defaultTargetId)) {
                index = i;
                break;
            }
        }
        // Only an empty backup list leaves -1. The selection is then cleared and the tree says
        // there are no backups.
        if (index < 0) {
            sourceId = 0;
            targetId = 0;
            restoreFileTreeModel.setUnavailable(UnavailableReason.NO_BACKUPS);
            return;
        }
        backupCombo.select(index);
        select(backups.get(index)[0], backups.get(index)[1]);
    }

    private void select(final long source, final long target) {
        sourceId = source;
        targetId = target;
        // Errors, the file count and the restore button all belong to the previous backup, so they
        // are reset before anything loads.
        errors.setText("");
        SWTUtil.setVisible(errors, false);
        fileCount.setText("");
        restoreButton.setEnabled(false);
        final ComputerModel t = ComputerListModel.getInstance().getComputer(target);
        // An offline destination is not queried. A destination that is this computer counts as
        // reachable even when not connected.
        if (t != null && !t.isConnected() && !t.isSelf()) {
            restoreFileTreeModel.setUnavailable(UnavailableReason.DESTINATION_OFFLINE);
            return;
        }
        reload();
    }

    private void reload() {
        // While the prompt is shown the tree stays empty and no reload event is sent. A
        // DataPasswordEvent later calls reload again.
        if (askDataPassword()) {
            return;
        }
        // The filter goes to the viewer before the event, so the rows that come back are shown at
        // the same time that was asked for.
        tree.setTimestampFilter(getVersionTimestamp());
        sendEvent(new RestorePanelEvent.ReloadTreeEvent(this, getVersionTimestamp()));
    }

    /**
     * The user's own backups under a private data password have no key until the data password
     * opens it: the prompt shows above the tree, and the tree stays empty till then.
     */
    private boolean askDataPassword() {
        final SystemModel system = SystemModel.getInstance();
        if (!user.isSelf() || !SecurityKeyType.PrivatePassword.equals(system.getSecurityKeyType())
                || getPrivateKey(getBackupId()) != null) {
            return false;
        }
        restoreFileTreeModel.clear();
        // The prompt is made once and reused on further reloads. Only its public key is updated
        // for the current source.
        if (dataPasswordPrompt == null) {
            dataPasswordPrompt = new RestoreDataPasswordPrompt(this);
            dataPasswordPrompt.create();
            form.layout(dataPasswordPrompt).fill(true, false).span(3);
            dataPasswordPrompt.moveAbove(null);
            dataPasswordPrompt.addListener(getListener(), RestoreDataPasswordPrompt.Event.DataPasswordEvent.class);
            layout(true, true);
        }
        dataPasswordPrompt.setPublicKey(sourceId, system.getPublicKey());
        return true;
    }

    /**
     * The names are searched with the key of the backup: without it (a data password not given
     * yet) nothing is searched.
     */
    private void search() {
        final String text = searchText.getText().trim();
        // Needs non-blank trimmed text, a chosen source and an available key. Otherwise the click
        // does nothing.
        if (LangUtils.hasValue(text) && sourceId > 0 && getPrivateKey(getBackupId()) != null) {
            sendEvent(new RestorePanelEvent.FileSearchEvent(this, text, getVersionTimestamp()));
        }
    }

    private void loadChildren(final RestoreFileTreeNode node) {
        // Rows without a file version, already loaded, or already loading are skipped, so one
        // expansion sends one request.
        if (node.getFileVersion() == null || node.isChildrenLoaded() || node.isLoadingChildren()) {
            return;
        }
        node.setLoadingChildren(true);
        // the viewer ignores a refresh while it tells of the expansion, and the row opened with no
        // rows stays closed: it shows its loading row and opens once the viewer is done
        asyncRun(new Runnable() {
            public void run() {
                tree.refresh(node);
                tree.setExpandedState(node, true);
            }
        });
        // The versions are requested at the same timestamp that the tree is filtered by.
        sendEvent(new RestorePanelEvent.LoadFileVersionsEvent(this, node.getFileVersion(), getVersionTimestamp()));
    }

    private void restore() {
        // Both guids must be positive, which select sets from a real backup entry.
        if (sourceId <= 0 || targetId <= 0) {
            return;
        }
        final RestoreJob job = new RestoreJob(user.getUserId(), sourceId, targetId);
        job.setRestorePath(options.getRestorePath());
        job.setOverwrite(options.isOverwrite());
        job.setIncludeDeleted(isIncludeDeleted());
        final PrivateKey key = getPrivateKey(getBackupId());
        if (key != null) {
            // The key travels as raw bytes inside the job. With no key none is set.
            job.setPrivateKey(key.array());
        }
        // Disabled so the same job is not sent twice. showErrors or a later TreeModifiedEvent
        // enables it again.
        restoreButton.setEnabled(false);
        sendEvent(new RestorePanelEvent.RestoreEvent(this, job));
    }

    public void handleEvent(final TreeModifiedEvent event) {
        // Checked files alone are not enough: a backup must also be chosen.
        restoreButton.setEnabled(event.isFilesSelected() && sourceId > 0);
    }

    public void handleEvent(final RestoreOptionsSelector.Event.VersionTimestampChangedEvent event) {
        reload();
    }

    /**
     * A data password given for the user's backups.
     */
    public void handleEvent(final MissingDataPasswordMessage.UseDataPasswordEvent event) {
        // Passed on unchanged to this panel's own listeners.
        sendEvent(event);
    }

    public RestoreFileTreeModel getRestoreFileTreeModel() {
        return restoreFileTreeModel;
    }

    public RestoreFileTreeViewer getTree() {
        return tree;
    }

    public RestoringPortlet getRestoringPortlet() {
        return restoringPortlet;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public BackupId getBackupId() {
        return new BackupId(sourceId, targetId);
    }

    public ComputerModel getSource() {
        return ComputerListModel.getInstance().getComputer(sourceId);
    }

    public long getVersionTimestamp() {
        return options.getVersionTimestamp();
    }

    public boolean isIncludeDeleted() {
        return includeDeleted.getSelection();
    }

    /**
     * The key of a backup: one given for its computer, or for the user's own backups the key of
     * this computer's archives.
     */
    public PrivateKey getPrivateKey(final BackupId backupId) {
        // Looked up by source guid only. For another user there is no fallback, so a missing entry
        // gives null.
        PrivateKey key = privateKeys.get(backupId.getSourceGuid());
        if (key == null && user.isSelf()) {
            key = SystemModel.getInstance().getCustomKey();
        }
        return key;
    }

    public boolean isPrivateKeysEmpty() {
        // True when no key was given in this session and, for the own user, no custom key exists.
        // This mirrors getPrivateKey's fallback.
        return privateKeys.isEmpty() && !(user.isSelf() && SystemModel.getInstance().getCustomKey() != null);
    }

    public void handleEvent(final RestoreDataPasswordPrompt.Event.DataPasswordEvent event) {
        // Once the key is stored, the reload below gets past askDataPassword.
        privateKeys.put(event.getSourceGuid(), event.getPrivateKey());
        // hidden first, so the focus leaves its password field before the field goes
        dataPasswordPrompt.setVisible(false);
        dataPasswordPrompt.dispose();
        // Set to null so that a later missing key makes a new prompt rather than using a disposed
        // one.
        dataPasswordPrompt = null;
        layout(true, true);
        reload();
    }

    public void handleEvent(final RestoreCustomKeyPrompt.Event.CustomPrivateKeyEvent event) {
        privateKeys.put(event.getSourceGuid(), event.getPrivateKey());
        // Unlike the data password, there is no prompt to remove here: the key is stored and the
        // tree fetched again.
        reload();
    }

    public void setBackupQueryErrorCode(final BackupQueryErrorCode code) {
        // The text is looked up under "error.query." followed by the code's name.
        showError(getString("error.query." + code.name()));
    }

    public void showErrors(final Collection<CPErrors.Error> errorList) {
        final StringBuilder b = new StringBuilder();
        // errorList must not be null, since it is iterated directly. An empty list gives empty
        // text, which hides the error line.
        for (final CPErrors.Error e : errorList) {
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(Errors.get(e));
        }
        showError(b.toString());
        // A failed request re-enables restoring if files are still checked, undoing the disable in
        // restore.
        restoreButton.setEnabled(tree.getCheckedElements().length > 0);
    }

    private void showError(final String text) {
        // Runs through asyncRun, so the controller may call it from any thread.
        asyncRun(new Runnable() {
            public void run() {
                errors.setText(text);
                // Empty text hides the label, so the same path also clears errors.
                SWTUtil.setVisible(errors, LangUtils.hasValue(text));
                layout(true, true);
            }
        });
    }

    public void setFileCountLabel(final int numDirs, final int numFiles, final long numBytes) {
        // The text is built on the calling thread, and only the widget update goes to the display
        // thread. The count of files picks a lowercased singular or plural word, shown with the
        // formatted byte size.
        final String text = getString("fileCount", CPText.getPlural("file", numFiles).toLowerCase(),
                CPFormatter.getFileSizeString(numBytes));
        asyncRun(new Runnable() {
            public void run() {
                fileCount.setText(text);
                layout(true, true);
            }
        });
    }

    public void setFileCountLabelCalculating() {
        asyncRun(new Runnable() {
            public void run() {
                fileCount.setText(getString("fileCount.calculating"));
            }
        });
    }

    /**
     * Opens the folder whose children were asked for: till they come it shows its loading row, so
     * it opens now and stays open when they come.
     */
    public void asyncExpandToNode(final FileId fileId) {
        asyncRun(new Runnable() {
            public void run() {
                final RestoreFileTreeNode node = restoreFileTreeModel.getNode(fileId);
                if (node != null) {
                    // A row whose children are already loaded is only refreshed and opened.
                    // Otherwise the placeholder shows until they come.
                    if (!node.isChildrenLoaded()) {
                        node.setLoadingChildren(true);
                    }
                    // The whole tree is refreshed, since the node may have been added to the model
                    // since the last refresh.
                    tree.refresh();
                    tree.setExpandedState(node, true);
                }
            }
        });
    }

    public void asyncExpandToSearch() {
        asyncRun(new Runnable() {
            public void run() {
                final RestoreFileTreeNode node = restoreFileTreeModel.getSearchNode();
                if (node != null) {
                    // The tree is refreshed first, so the search node exists in the viewer before
                    // it is displayed.
                    tree.refresh();
                    tree.displaySearchResult(node);
                }
            }
        });
    }

    public void asyncSetRestoreFileTreeEnabled(final boolean enabled) {
        asyncRun(new Runnable() {
            public void run() {
                tree.getTree().setEnabled(enabled);
                // Enabling the tree enables the button only if files are checked. Disabling the
                // tree always disables it.
                restoreButton.setEnabled(enabled && tree.getCheckedElements().length > 0);
            }
        });
    }

    /**
     * Runs on the display thread, later, unless the panel is gone by then.
     */
    private void asyncRun(final Runnable r) {
        // getDisplay on a disposed widget throws, so a disposed panel queues nothing. The inner
        // check covers a panel disposed before the queued code runs.
        if (isDisposed()) {
            return;
        }
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!isDisposed()) {
                    r.run();
                }
            }
        });
    }
}
