/*
 * Request carrying a User to save as a friend. fromObject takes the same User reference from the
 * source, and toString prints that user between brackets.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;
import com.renrilin.utils.LangUtils;

/**
 * Saves a friend.
 */
public class CPCSaveFriendMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 5809491473380497518L;

    private User user;

    public CPCSaveFriendMessage() {
    }

    public CPCSaveFriendMessage(User user) {
        this.user = user;
    }

    /**
     * Null when the message was built with the no-argument constructor and not yet filled by
     * fromObject.
     */
    public User getUser() {
        return this.user;
    }

    @Override
    public void fromObject(Object o) {
        CPCSaveFriendMessage msg = (CPCSaveFriendMessage) o;
        this.user = msg.user;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append(getUser());
        buffer.append(" ]");
        return buffer.toString();
    }

}
