/*
 * Switches the main window to the BackupPanel and hands this action to showPanel along with the
 * panel class.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowBackupAction extends AbstractAction {
    public ShowBackupAction() {
    }

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(BackupPanel.class, this);
    }
}
