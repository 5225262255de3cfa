/*
 * Response with no fields of its own: fromObject copies only the base response state, and the
 * remote id is the serial version uid.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a UseDataPasswordRequestMessage.
 */
public class UseDataPasswordResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -8519445780032366243L;

    public UseDataPasswordResponseMessage() {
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
