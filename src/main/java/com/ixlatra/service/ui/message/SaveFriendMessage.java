/*
 * Sends a friend's user id, user record and config to the service to be saved, along with a flag
 * that confirms moving that friend's archives. The constructor sets all four fields and fromObject
 * copies all four from another instance. toString prints them after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Saves a friend: the user and its config (either may be null); confirmChangeLocation confirms
 * moving the friend's archives to a new location. The answer is a SaveFriendResponseMessage.
 */
public class SaveFriendMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -144321701487832458L;

    private int userId;
    private User user;
    /**
     * May be null, and so may the user, so a receiver must check each one.
     */
    private UserConfig config;
    /**
     * Defaults to false, so a message built with the no-argument constructor does not confirm a
     * location change.
     */
    private boolean confirmChangeLocation;

    public SaveFriendMessage() {
    }

    public SaveFriendMessage(int userId, User user, UserConfig config, boolean confirmChangeLocation) {
        this.userId = userId;
        this.user = user;
        this.config = config;
        this.confirmChangeLocation = confirmChangeLocation;
    }

    public User getUser() {
        return user;
    }

    public UserConfig getConfig() {
        return config;
    }

    @Override
    public void fromObject(Object o) {
        final SaveFriendMessage msg = (SaveFriendMessage) o;
        this.userId = msg.userId;
        // These references are shared with the other message, not copied.
        this.user = msg.user;
        this.config = msg.config;
        this.confirmChangeLocation = msg.confirmChangeLocation;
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
        buffer.append(", user=").append(user);
        buffer.append(", config=").append(config);
        buffer.append(", confirmChangeLocation=").append(confirmChangeLocation);
        buffer.append(" ]");
        return buffer.toString();
    }
}
