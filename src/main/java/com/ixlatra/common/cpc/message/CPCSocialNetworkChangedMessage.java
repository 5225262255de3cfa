/*
 * Carries three collections (users, computers, and source-to-target usages) plus a reset flag. The
 * no-argument constructor starts the collections as empty lists. The full constructor takes the
 * given collections as they are, null included, which is why getUser checks for null. fromObject
 * copies the base response state first and then takes o's collections by reference.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The social network of the user as the CPC knows it: the users (the user and the friends), their
 * computers and which source computers back up to which targets. With reset the lists replace the
 * client's lists; without, they update them. Also sent inside the login response.
 */
public class CPCSocialNetworkChangedMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -5922702576138558588L;

    private Collection<User> users = new ArrayList<User>();
    private Collection<Computer> computers = new ArrayList<Computer>();
    private Collection<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();
    private boolean reset;

    public CPCSocialNetworkChangedMessage() {
    }

    public CPCSocialNetworkChangedMessage(Collection<User> users, Collection<Computer> computers,
            Collection<TargetComputerUsage> targetComputerUsages, boolean reset) {
        this.users = users;
        this.computers = computers;
        this.targetComputerUsages = targetComputerUsages;
        this.reset = reset;
    }

    public Collection<User> getUsers() {
        return users;
    }

    /**
     * The user with the id, or null.
     */
    public User getUser(int userId) {
        if (users != null) {
            for (User user : users) {
                if (user.getUserId() == userId) {
                    return user;
                }
            }
        }
        return null;
    }

    public Collection<Computer> getComputers() {
        return computers;
    }

    public Collection<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsages;
    }

    public boolean isReset() {
        return reset;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // o must be a CPCSocialNetworkChangedMessage. After this call both messages share the same
        // collections.
        final CPCSocialNetworkChangedMessage msg = (CPCSocialNetworkChangedMessage) o;
        this.users = msg.users;
        this.computers = msg.computers;
        this.targetComputerUsages = msg.targetComputerUsages;
        this.reset = msg.reset;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        // reset is printed first, before the three collections, each of which is printed through
        // its own toString.
        buffer.append("[ reset=").append(reset);
        buffer.append(", users=").append(users);
        buffer.append(", computers=").append(computers);
        buffer.append(", targetComputerUsages=").append(targetComputerUsages);
        buffer.append(" ]");
        return buffer.toString();
    }
}
