/*
 * Carries only the base response state back to the client and adds no fields of its own.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a SetupTwitterRequestMessage.
 */
public class SetupTwitterResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -7598264497401210402L;

    public SetupTwitterResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        // Copies only what the base response holds, since this class has no fields.
        super.fromObject(o);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
