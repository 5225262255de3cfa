/*
 * Action that sends a friend's backup code, together with a context object chosen by the caller,
 * to the service.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;

/**
 * Asks the service to back up to a friend's computer given by its backup code. The reply carries
 * the context, so the asker can tell it is its own.
 */
public class AddFriendDestinationAction extends AbstractAction {

    private final String code;
    /**
     * Passed through untouched; the action itself never reads it.
     */
    private final Object context;

    public AddFriendDestinationAction(final String code, final Object context) {
        this.code = code;
        this.context = context;
    }

    @Override
    public void run() {
        Services.getInstance().sendAddFriendDestination(code, context);
    }
}
