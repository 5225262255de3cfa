/*
 * Read-only view of a social network user for the desktop: identity and name getters, the
 * friendship state as yes/no checks, the backup space offered or requested, and a Properties bag
 * for further values. Only getters are declared, so implementations decide how each value is
 * stored.
 */
package com.ixlatra.common;

import java.util.Properties;

/**
 * A user of the social network as the desktop shows it: the logged in user or a friend.
 */
public interface IUser extends ICPCApi {

    int getUserId();

    String getUsername();

    String getEmail();

    String getFirstName();

    String getLastName();

    String getNickname();

    String getDisplayName();

    String getFullName();

    String getOrgName();

    boolean isAccepted();

    boolean isDeclined();

    boolean isInvited();

    boolean isFriendshipInitiator();

    boolean isOffered();

    long getOfferedBytes();

    boolean isRequestForSpace();

    boolean isUsernameFromAuthorityLocationConfig();

    boolean isSelf();

    boolean isLockedSecurityKey();

    boolean isAutoOfferSelf();

    boolean isTwitterEnabled();

    String getTwitterScreenName();

    Properties getProperties();
}
