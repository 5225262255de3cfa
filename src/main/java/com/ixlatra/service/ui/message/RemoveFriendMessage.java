/*
 * Asks the service to end the friendship with the user whose id it carries. The id is an int that
 * stays 0 with the no-argument constructor, and fromObject copies it from another instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Ends the friendship with the user; the answer is a RemoveFriendResponseMessage.
 */
public class RemoveFriendMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -7618151285699234827L;

    private int userId;

    public RemoveFriendMessage() {
    }

    public RemoveFriendMessage(int userId) {
        // Nothing here checks that the id names an existing friend.
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public void fromObject(Object o) {
        final RemoveFriendMessage msg = (RemoveFriendMessage) o;
        this.userId = msg.userId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("userId=").append(userId);
        buffer.append(" ]");
        return buffer.toString();
    }
}
