/*
 * Empty answer to a save-friend request that adds no fields; on the wire it is named by its own
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a SaveFriendMessage.
 */
public class SaveFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -2581851859999129023L;

    public SaveFriendResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
    }

    /**
     * Each message class returns its own serialVersionUID as its remote id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
