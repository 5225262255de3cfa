/*
 * Field-less response: fromObject only calls the parent's copy, and getRemoteId returns this
 * class's serialVersionUID.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a ChangePasswordMessage.
 */
public class ChangePasswordResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -2976951852889979614L;

    public ChangePasswordResultMessage() {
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
