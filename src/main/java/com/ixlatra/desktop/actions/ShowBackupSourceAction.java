/*
 * Switches the main window to the BackupPanel, then asks that panel to show the source view for
 * the stored computer guid. The two calls run in that order.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowBackupSourceAction extends AbstractAction {
    private long guid;

    public ShowBackupSourceAction(final long guid) {
        this.guid = guid;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(BackupPanel.class, this);
        MainWindow.getInstance().getBackupPanel().showBackupSourcePanel(guid);
    }
}
