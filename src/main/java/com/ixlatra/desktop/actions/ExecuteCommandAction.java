/*
 * Runs the stored command text through DesktopCommand.runAll and sends the result to the service
 * with sendCommand. Nothing is sent when LangUtils.hasValue rejects that result.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.DesktopCommand;
import com.ixlatra.desktop.Services;
import com.renrilin.utils.LangUtils;

public class ExecuteCommandAction extends AbstractAction {
    private final String command;

    public ExecuteCommandAction(final String cmd) {
        this.command = cmd;
    }

    @Override
    public void run() {
        String commands = DesktopCommand.runAll(command);
        if (LangUtils.hasValue(commands)) {
            Services.getInstance().sendCommand(commands);
        }
    }
}
