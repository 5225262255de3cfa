/*
 * Binds the shared friend request item to the space request texts under alert.friendSpaceRequest
 * and to its own reply event type. getReplyEventClass and createReplyEvent must name the same
 * class, since listeners are registered for the first and receive events made by the second.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;

import org.eclipse.swt.widgets.Composite;

/**
 * A friend asks for space to back up to this computer; the user accepts or declines. The answer is sent as a FriendSpaceRequestReplyEvent whose source is this message item.
 */
public class FriendSpaceRequestMessage extends AbstractFriendRequestMessage {

    public FriendSpaceRequestMessage(final Composite parent, final FriendSpaceRequestAlert alert, final User friend) {
        super(parent, alert, friend, "alert.friendSpaceRequest");
    }

    @Override
    protected FriendRequestReplyEvent createReplyEvent(final int friendUserId, final boolean accept) {
        // Passing this as source lets a listener find the message item that was answered.
        return new FriendSpaceRequestReplyEvent(this, friendUserId, accept);
    }

    @Override
    protected Class<? extends FriendRequestReplyEvent> getReplyEventClass() {
        return FriendSpaceRequestReplyEvent.class;
    }

    /**
     * Carries nothing beyond the base reply; its type alone separates space answers from invite
     * answers.
     */
    public static class FriendSpaceRequestReplyEvent extends FriendRequestReplyEvent {
        private static final long serialVersionUID = 6236441917446367751L;

        public FriendSpaceRequestReplyEvent(final Object source, final int friendUserId, final boolean accept) {
            super(source, friendUserId, accept);
        }
    }
}
