/*
 * Friend alert for a friendship request; its guid is GUID plus the requester's user id, and the
 * display name is the text argument.
 */
package com.ixlatra.common.alert;

/**
 * A user asks to become a friend. There is one alert per friend: the guid holds the friend's user id.
 */
public class FriendInviteRequestAlert extends AbstractFriendAlert {

    private static final long serialVersionUID = 4401101462812839567L;

    public static final String GUID = FriendInviteRequestAlert.class.getName();

    public FriendInviteRequestAlert(int userId, String displayName) {
        super(GUID, userId, displayName);
    }
}
