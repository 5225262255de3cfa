/*
 * Field-less response: fromObject copies only the parent's state, and getRemoteId returns this
 * class's own serialVersionUID.
 */
package com.ixlatra.service.ui.message;

/**
 * A computer is not (or no longer) authorized.
 */
public class ComputerUnauthorizedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 2633347303373223647L;

    public ComputerUnauthorizedMessage() {
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
