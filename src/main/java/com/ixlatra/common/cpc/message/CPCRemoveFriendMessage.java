/*
 * Small request naming the user id of a friend to remove. The no-argument constructor leaves the
 * id at 0 until setUserId is called.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.LangUtils;

/**
 * Removes a friend.
 */
public class CPCRemoveFriendMessage extends CPCTinyRequestMessage {
    private static final long serialVersionUID = -2281140094574556792L;

    private int userId;

    public CPCRemoveFriendMessage() {
    }

    public CPCRemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    @Override
    public long getRemoteId() {
        // The remote id is this class's serialVersionUID.
        return serialVersionUID;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The summary holds only the short class name, the identity hash and the user id.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("userId=").append(userId);
        buffer.append(" ]");
        return buffer.toString();
    }
}
