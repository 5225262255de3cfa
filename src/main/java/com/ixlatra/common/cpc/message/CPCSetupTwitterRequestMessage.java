/*
 * Request carrying a user id, a screen name, and an access token with its secret, all set together
 * through the constructor and read back through getters. There are no setters, so fromObject is
 * the only other way these fields change; it copies all four from another instance.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.LangUtils;

public class CPCSetupTwitterRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -1058793911144909440L;

    private String screenName;
    private int userId;
    private String accessToken;
    private String accessTokenSecret;

    public CPCSetupTwitterRequestMessage() {
        super();
    }

    /**
     * Arguments come in the order userId, screenName, accessToken, accessTokenSecret, which
     * differs from the order the fields are declared in.
     */
    public CPCSetupTwitterRequestMessage(int userId, String screenName, String accessToken, String accessTokenSecret) {
        this.userId = userId;
        this.screenName = screenName;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getScreenName() {
        return screenName;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException for any other message type; the strings are taken by
        // reference.
        CPCSetupTwitterRequestMessage msg = (CPCSetupTwitterRequestMessage) o;
        this.screenName = msg.screenName;
        this.userId = msg.userId;
        this.accessToken = msg.accessToken;
        this.accessTokenSecret = msg.accessTokenSecret;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Unlike the sibling messages, this summary uses brackets without padding spaces.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@");
        builder.append(hashCode());
        builder.append("[");

        builder.append("accessToken=");
        builder.append(accessToken);
        builder.append(", accessTokenSecret=");
        // only tells whether a secret is set
        builder.append(LangUtils.hasValue(accessTokenSecret));
        builder.append(", screenName=");
        builder.append(screenName);
        builder.append(", userId=");
        builder.append(userId);

        builder.append("]");
        return builder.toString();
    }
}
