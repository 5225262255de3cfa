/*
 * Action that asks the main window to show a local restore for a source GUID, passing null as the
 * first argument.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the restore of a source computer's backup on this computer.
 */
public class ShowLocalRestore extends AbstractAction {

    private final long sourceGuid;

    public ShowLocalRestore(final long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showLocalRestore(null, sourceGuid);
    }
}
