/*
 * Friend alert for a backup space request; its guid is GUID plus the friend's user id, so requests
 * from two friends stay separate alerts.
 */
package com.ixlatra.common.alert;

/**
 * A friend asks for space to back up to this computer. There is one alert per friend: the guid holds the friend's user id.
 */
public class FriendSpaceRequestAlert extends AbstractFriendAlert {

    private static final long serialVersionUID = -5338749639139967567L;

    public static final String GUID = FriendSpaceRequestAlert.class.getName();

    public FriendSpaceRequestAlert(int userId, String displayName) {
        super(GUID, userId, displayName);
    }
}
