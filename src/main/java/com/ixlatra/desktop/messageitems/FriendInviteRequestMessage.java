/*
 * Binds the shared friend request item to the invite texts under alert.friendInviteRequest and to
 * its own reply event type. The class returned by getReplyEventClass must match the events
 * createReplyEvent makes, or listeners added through addListener would not receive the replies.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInviteRequestAlert;

import org.eclipse.swt.widgets.Composite;

/**
 * A user asks to become a friend; the user accepts or declines. The answer is sent as a FriendInviteRequestReplyEvent whose source is this message item.
 */
public class FriendInviteRequestMessage extends AbstractFriendRequestMessage {

    public FriendInviteRequestMessage(final Composite parent, final FriendInviteRequestAlert alert, final User friend) {
        super(parent, alert, friend, "alert.friendInviteRequest");
    }

    @Override
    protected FriendRequestReplyEvent createReplyEvent(final int friendUserId, final boolean accept) {
        // The item itself is the event source, so a listener can tell which message was answered.
        return new FriendInviteRequestReplyEvent(this, friendUserId, accept);
    }

    @Override
    protected Class<? extends FriendRequestReplyEvent> getReplyEventClass() {
        return FriendInviteRequestReplyEvent.class;
    }

    /**
     * Adds no data; its type alone marks the reply as an answer to an invite.
     */
    public static class FriendInviteRequestReplyEvent extends FriendRequestReplyEvent {
        private static final long serialVersionUID = -1882043178932045530L;

        public FriendInviteRequestReplyEvent(final Object source, final int friendUserId, final boolean accept) {
            super(source, friendUserId, accept);
        }
    }
}
