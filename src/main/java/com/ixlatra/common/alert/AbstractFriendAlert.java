/*
 * Base of the friend alerts: combines the subclass GUID with the friend's user id into the alert
 * guid and keeps the display name as the single text argument.
 */
package com.ixlatra.common.alert;

/**
 * Base of the alerts about one friend (invitation accepted, invitation or space request). There is
 * one alert per friend: the guid holds the friend's user id. Each subclass keeps its own
 * serialVersionUID and GUID.
 */
public abstract class AbstractFriendAlert extends AbstractAlert {

    private static final long serialVersionUID = -7020646216542918811L;

    private final int userId;
    private final String displayName;

    protected AbstractFriendAlert(String guid, int userId, String displayName) {
        // For example, FriendInviteRequestAlert for user 42 gets guid GUID + ".42", so a second
        // alert for the same friend has the same guid. These alerts never expire and carry no
        // flags.
        super(guid + "." + userId, Long.MAX_VALUE, 0);
        this.userId = userId;
        this.displayName = displayName;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] { displayName };
    }

    @Override
    public String toString() {
        return super.toString() + "[userId=" + userId + ", displayName=" + displayName + "]";
    }
}
