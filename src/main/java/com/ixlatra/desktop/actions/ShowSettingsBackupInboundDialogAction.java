/*
 * Action that opens SettingsBackupInboundDialog over the main window's shell.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsBackupInboundDialog;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Opens the settings of backups coming in from other computers.
 */
public class ShowSettingsBackupInboundDialogAction extends AbstractAction {

    @Override
    public void run() {
        // A new dialog is built each time the action runs.
        final SettingsBackupInboundDialog dlg = new SettingsBackupInboundDialog(MainWindow.getInstance().getShell());
        dlg.open();
    }
}
