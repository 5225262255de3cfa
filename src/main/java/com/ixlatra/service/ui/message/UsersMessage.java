/*
 * Response that pairs a collection of User objects with the int id of the logged-in user;
 * fromObject copies both after the base fields and toString lists them.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;

import java.util.Collection;

/**
 * The users of the social network and which of them is the logged in user.
 */
public class UsersMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -9206896925204331887L;

    /**
     * Zero after the no-argument constructor, until fromObject copies it.
     */
    private int myUserId;
    /**
     * Held by reference, not copied, and null until set.
     */
    private Collection<User> users;

    public UsersMessage() {
    }

    public UsersMessage(int myUserId, Collection<User> users) {
        this.myUserId = myUserId;
        this.users = users;
    }

    public int getMyUserId() {
        return myUserId;
    }

    public Collection<User> getUsers() {
        return users;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final UsersMessage msg = (UsersMessage) o;
        // The id is copied after super.fromObject has taken the base response fields.
        this.myUserId = msg.myUserId;
        this.users = msg.users;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("myUserId=").append(myUserId);
        // Each User is printed through the collection's toString.
        buffer.append(", users=").append(users);
        buffer.append(" ]");
        return buffer.toString();
    }
}
