/*
 * Action that hands a path to the system's default program through SWT Program.launch.
 */
package com.ixlatra.desktop.actions;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.program.Program;

/**
 * Opens the system's file browser at a file or folder.
 */
public class LaunchFileBrowserAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(LaunchFileBrowserAction.class.getName());

    private final String path;

    public LaunchFileBrowserAction(final String path) {
        this.path = path;
    }

    @Override
    public void run() {
        log.info(getClass().getSimpleName() + " - " + path);
        // A false return from launch is only logged and is not reported to the user.
        if (!Program.launch(path)) {
            log.log(Level.WARNING, "Unable to open the file browser at " + path);
        }
    }
}
