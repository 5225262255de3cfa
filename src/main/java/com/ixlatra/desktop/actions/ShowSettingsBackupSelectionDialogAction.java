/*
 * Builds a new SettingsBackupSelectionDialog on the main window's shell and opens it. A fresh
 * dialog is created on every run instead of one being reused.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsBackupSelectionDialog;
import com.ixlatra.desktop.view.MainWindow;

public class ShowSettingsBackupSelectionDialogAction extends AbstractAction {
    @Override
    public void run() {
        SettingsBackupSelectionDialog dlg = new SettingsBackupSelectionDialog(
                MainWindow.getInstance().getShell());
        dlg.open();

    }
}
