/*
 * Has no fields of its own, so fromObject only lets the parent copy its state, and getRemoteId
 * gives this class its own id.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a RemoveFriendMessage.
 */
public class RemoveFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 7162921448660425056L;

    public RemoveFriendResponseMessage() {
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
