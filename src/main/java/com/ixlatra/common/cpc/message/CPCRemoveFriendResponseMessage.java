/*
 * Adds no fields to the base response. Only its class, and its serialVersionUID returned as remote
 * id, set it apart.
 */
package com.ixlatra.common.cpc.message;

/**
 * Answer of the CPC to a CPCRemoveFriendMessage; a failure carries the errors.
 */
public class CPCRemoveFriendResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -6198551521950933446L;

    public CPCRemoveFriendResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
