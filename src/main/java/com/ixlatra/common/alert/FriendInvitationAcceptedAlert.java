/*
 * Friend alert for an accepted invitation; the base combines GUID with the user id, e.g. GUID +
 * ".42", and uses the display name as the text argument.
 */
package com.ixlatra.common.alert;

/**
 * A user accepted the friend invitation of this user. There is one alert per friend: the guid holds the friend's user id.
 */
public class FriendInvitationAcceptedAlert extends AbstractFriendAlert {

    private static final long serialVersionUID = 2581129657115612974L;

    public static final String GUID = FriendInvitationAcceptedAlert.class.getName();

    public FriendInvitationAcceptedAlert(int userId, String displayName) {
        super(GUID, userId, displayName);
    }
}
