/*
 * Asks the service to reconnect by sending the fixed command string reconnectAuthority each time
 * it runs.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;

public class RetryDownloadAction extends AbstractAction {
    public RetryDownloadAction() {
        super();
    }

    @Override
    public void run() {
        Services.getInstance().sendCommand("reconnectAuthority");
    }
}
