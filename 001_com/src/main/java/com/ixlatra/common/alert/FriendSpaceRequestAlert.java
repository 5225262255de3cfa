package com.ixlatra.common.alert;

/**
 * A friend asks for space to back up to this computer. There is one alert per friend: the guid holds the friend's user id.
 */
public class FriendSpaceRequestAlert extends AbstractAlert {

    private static final long serialVersionUID = -5338749639139967567L;

    public static final String GUID = FriendSpaceRequestAlert.class.getName();

    private final int userId;
    private final String displayName;

    public FriendSpaceRequestAlert(int userId, String displayName) {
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
