/*
 * Field-less response: fromObject defers to the parent only, and getRemoteId returns this class's
 * own serialVersionUID, so each class keeps a distinct id.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to an AddRestoreMessage.
 */
public class AddRestoreResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -8976292963852464081L;

    public AddRestoreResponseMessage() {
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
