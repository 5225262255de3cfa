/*
 * Action that opens AttachArchiveDialog over the main window's shell. Which constructor is used
 * decides whether the backup task is shown after the archive is attached.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.AttachArchiveDialog;
import com.ixlatra.desktop.view.MainWindow;

import java.util.Properties;

/**
 * Opens the dialog to attach a backup archive. Without archive properties the dialog first asks
 * for the archive's folder, and the backup task is shown once it is attached.
 */
public class AttachArchiveAction extends AbstractAction {

    private final Properties archive;
    private final Long childGuid;
    private final boolean showBackupOnSuccess;

    public AttachArchiveAction() {
        // Null archive and null guid, with showBackupOnSuccess true.
        this(null, null, true);
    }

    /**
     * childGuid - the computer backing up to this one when it is the source; may be null.
     */
    public AttachArchiveAction(final Properties archive, final Long childGuid) {
        // The public two-argument form never shows the backup task after attaching.
        this(archive, childGuid, false);
    }

    private AttachArchiveAction(final Properties archive, final Long childGuid, final boolean showBackupOnSuccess) {
        this.archive = archive;
        this.childGuid = childGuid;
        this.showBackupOnSuccess = showBackupOnSuccess;
    }

    @Override
    public void run() {
        // MainWindow.getInstance must already return the open window when the action runs.
        final AttachArchiveDialog dialog = new AttachArchiveDialog(MainWindow.getInstance().getShell(), archive,
                showBackupOnSuccess, childGuid);
        dialog.open();
    }
}
