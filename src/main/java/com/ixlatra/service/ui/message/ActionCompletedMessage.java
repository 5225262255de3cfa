/*
 * Field-less response: fromObject only delegates to the parent, and the remote id is this class's
 * own serialVersionUID.
 */
package com.ixlatra.service.ui.message;

/**
 * A requested action is done.
 */
public class ActionCompletedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -3701848756738975897L;

    public ActionCompletedMessage() {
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
