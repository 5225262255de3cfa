package com.ixlatra.common.alert;

/**
 * A user asks to become a friend. There is one alert per friend: the guid holds the friend's user id.
 */
public class FriendInviteRequestAlert extends AbstractAlert {

    private static final long serialVersionUID = 4401101462812839567L;

    public static final String GUID = FriendInviteRequestAlert.class.getName();

    private final int userId;
    private final String displayName;

    public FriendInviteRequestAlert(int userId, String displayName) {
        super(GUID + "." + userId, Long.MAX_VALUE, 0);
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
