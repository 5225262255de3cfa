/*
 * Wraps a replaceable User so views can observe one stable object per person while its data is
 * swapped in with setUser. Each IUser getter forwards to the wrapped User. When no User is set,
 * most getters return a fixed default of 0, null or false, but invited, initiator and offered
 * return true, and getProperties returns an empty Properties. A nested ConnectedDurationModel
 * tracks when the user connected and has its own observers, which are notified separately through
 * notifyConnectedUpdate. compareTo defines the order used when user lists are sorted.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.IUser;
import com.ixlatra.common.User;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.Properties;

public class UserModel extends Model implements IUser, Comparable<UserModel> {

    /**
     * Inner class, so it can read the enclosing model's user id. It is observed apart from the
     * user data, so connection-time updates reach only its own observers.
     */
    public class ConnectedDurationModel extends Model {
        public ConnectedDurationModel() {
            // NOP
        }

        @Override
        public String toString() {
            return "" + getDuration();
        }

        /**
         * Start time in milliseconds; zero or less means not connected.
         */
        private long connectedTimeInMillis = 0;

        public int getUserId() {
            return UserModel.this.getUserId();
        }

        public void setConnectedTimeInMillis(long connectedTimeInMillis) {
            this.connectedTimeInMillis = connectedTimeInMillis;
        }

        /**
         * Recomputed from the stored start time on each call. When the start time is 0, the result
         * is just the current time in milliseconds.
         */
        public long getDuration() {
            return Time.getNowInMillis() - connectedTimeInMillis;
        }

        public boolean isConnected() {
            return connectedTimeInMillis > 0;
        }
    }

    private final ConnectedDurationModel connected = new ConnectedDurationModel();

    /**
     * Set only through the two-argument constructor; the no-argument constructor leaves it false
     * and user null.
     */
    private boolean self = false;

    private User user = null;

    public UserModel() {

    }

    public UserModel(User user, boolean isMyUser) {
        this.user = user;
        this.self = isMyUser;
    }

    public void addConnectionDurationObserver(IModelObserver observer) {
        this.connected.addObserver(observer);
    }

    public void removeConnectionDurationObserver(IModelObserver observer) {
        this.connected.removeObserver(observer);
    }

    public User getUserObject() {
        return user;
    }

    /**
     * Does not notify observers. UserListModel calls notifyUpdate itself once it decides the data
     * changed.
     */
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public int getUserId() {
        return user != null ? user.getUserId() : 0;
    }

    @Override
    public String getUsername() {
        return user != null ? user.getUsername() : null;
    }

    @Override
    public String getEmail() {
        return user != null ? user.getEmail() : null;
    }

    @Override
    public String getFirstName() {
        return user != null ? user.getFirstName() : null;
    }

    @Override
    public String getLastName() {
        return user != null ? user.getLastName() : null;
    }

    @Override
    public String getNickname() {
        return user != null ? user.getNickname() : null;
    }

    @Override
    public String getDisplayName() {
        return user != null ? user.getDisplayName() : null;
    }

    @Override
    public String getOrgName() {
        return user != null ? user.getOrgName() : null;
    }

    @Override
    public boolean isAccepted() {
        return user != null ? user.isAccepted() : false;
    }

    @Override
    public boolean isDeclined() {
        return user != null ? user.isDeclined() : false;
    }

    @Override
    public boolean isInvited() {
        // An empty model counts as invited and as initiator, which makes filters such as
        // UserListModel.getFriends leave it out.
        return user != null ? user.isInvited() : true;
    }

    @Override
    public boolean isFriendshipInitiator() {
        return user != null ? user.isFriendshipInitiator() : true;
    }

    @Override
    public boolean isOffered() {
        // With no User this also returns true, and with a User the self flag alone is enough.
        return user != null ? (user.isOffered() || self) : true; // myself is always offered
    }

    @Override
    public long getOfferedBytes() {
        return user != null ? user.getOfferedBytes() : 0l;
    }

    @Override
    public boolean isRequestForSpace() {
        return user != null ? user.isRequestForSpace() : false;
    }

    @Override
    public boolean isUsernameFromAuthorityLocationConfig() {
        return user != null ? user.isUsernameFromAuthorityLocationConfig() : false;
    }

    @Override
    public boolean isSelf() {
        return self;
    }

    @Override
    public boolean isLockedSecurityKey() {
        return user != null ? user.isLockedSecurityKey() : false;
    }

    /**
     * The User's value is a nullable Boolean. Only when it is absent does the answer come from
     * AppModel, which must already exist: auto-offer is then on for non-pro clients and off for
     * pro clients.
     */
    @Override
    public boolean isAutoOfferSelf() {
        if (user != null && user.isAutoOfferSelf() != null) {
            return user.isAutoOfferSelf();
        } else {
            final boolean proClient = AppModel.getInstance().isProClient();
            return !proClient;
        }
    }

    @Override
    public Properties getProperties() {
        return user != null ? user.getProperties() : new Properties();
    }

    public long getConnectedDuration() {
        return connected.getDuration();
    }

    public boolean isConnected() {
        return connected.isConnected();
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        connected.setConnectedTimeInMillis(connectedTimeInMillis);
    }

    /**
     * Joins the first name with a space and the last name, each only if it has a value, and falls
     * back to the nickname when that produced nothing. Example: "Ann" and "Lee" give "Ann Lee"; no
     * names and nickname "al" give "al".
     */
    @Override
    public String getFullName() {
        final StringBuilder sb = new StringBuilder();
        if (LangUtils.hasValue(getFirstName())) {
            sb.append(getFirstName());
        }
        if (LangUtils.hasValue(getLastName())) {
            sb.append(' ').append(getLastName());
        }
        if (!LangUtils.hasValue(sb.toString())) {
            sb.append(getNickname());
        }

        return sb.toString();
    }

    @Override
    public boolean isTwitterEnabled() {
        return user != null ? user.isTwitterEnabled() : false;
    }

    @Override
    public String getTwitterScreenName() {
        return user != null ? user.getTwitterScreenName() : null;
    }

    /**
     * Compares display names only when both sides have one, then usernames only when both have one
     * and there is still a tie, then hashCode(). String comparison is case-sensitive. The last
     * step makes ties between distinct models unlikely but not impossible, since hash codes can
     * collide.
     */
    @Override
    public int compareTo(UserModel another) {
        int compare = 0;
        if (compare == 0 && LangUtils.hasValue(getDisplayName()) && LangUtils.hasValue(another.getDisplayName())) {
            compare = getDisplayName().compareTo(another.getDisplayName());
        }
        if (compare == 0 && LangUtils.hasValue(getUsername()) && LangUtils.hasValue(another.getUsername())) {
            compare = getUsername().compareTo(another.getUsername());
        }
        if (compare == 0) {
            compare = new Integer(hashCode()).compareTo(new Integer(another.hashCode()));
        }

        return compare;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Includes the hash code so log lines can tell apart models that wrap equal users.
        builder.append(this.getClass().getSimpleName()).append("@").append(this.hashCode());
        builder.append("[");
        builder.append("user=").append(user);
        builder.append(", connected=").append(connected);
        builder.append(", self=").append(self);
        builder.append("]");
        return builder.toString();
    }

    /**
     * @return whether this currently contains a User or not
     */
    public boolean isEmpty() {
        return (user == null);
    }

    /**
     * Notifies only the connection-time observers, not the observers of this model.
     */
    public void notifyConnectedUpdate() {
        connected.notifyUpdate();
    }
}
