package com.ixlatra.common.alert;

/**
 * A user accepted the friend invitation of this user. There is one alert per friend: the guid holds the friend's user id.
 */
public class FriendInvitationAcceptedAlert extends AbstractAlert {

    private static final long serialVersionUID = 2581129657115612974L;

    public static final String GUID = FriendInvitationAcceptedAlert.class.getName();

    private final int userId;
    private final String displayName;

    public FriendInvitationAcceptedAlert(int userId, String displayName) {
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
