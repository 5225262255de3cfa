/*
 * Carries no fields of its own; fromObject copies only the parent's state, and the remote id
 * equals this class's serialVersionUID.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to an AddFriendDestinationRequestMessage.
 */
public class AddFriendDestinationResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -3042977468292774299L;

    public AddFriendDestinationResponseMessage() {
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
