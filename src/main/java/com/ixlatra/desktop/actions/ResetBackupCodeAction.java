/*
 * Action that asks the service for a new backup code and passes along a context object for the
 * reply.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;

/**
 * Asks the service for a new backup code for this computer; the reply carries the context.
 */
public class ResetBackupCodeAction extends AbstractAction {

    private final Object context;

    public ResetBackupCodeAction(final Object context) {
        this.context = context;
    }

    @Override
    public void run() {
        Services.getInstance().sendResetBackupCode(context);
    }
}
