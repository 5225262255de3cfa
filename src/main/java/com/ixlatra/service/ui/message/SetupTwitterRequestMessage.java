package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Request carrying a user id, screen name and access token pair. fromObject copies all four fields
 * from a received copy. toString hides both token values.
 */
public class SetupTwitterRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -3337584261925108442L;

    private String screenName;
    private int userId;
    private String accessToken;
    private String accessTokenSecret;

    public SetupTwitterRequestMessage() {
    }

    /**
     * The user id comes first, before the screen name, unlike the field order.
     */
    public SetupTwitterRequestMessage(int userId, String screenName, String accessToken, String accessTokenSecret) {
        this.screenName = screenName;
        this.userId = userId;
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
        // All four fields must be copied, or a received request loses its tokens or user id.
        SetupTwitterRequestMessage msg = (SetupTwitterRequestMessage) o;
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
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        builder.append("[");
        builder.append("accessToken=");
        // A present token prints as "****" and a missing one as "null", so logs show only whether
        // it was set.
        builder.append(accessToken == null ? null : "****");
        builder.append(", accessTokenSecret=");
        builder.append(accessTokenSecret == null ? null : "****");
        builder.append(", screenName=");
        builder.append(screenName);
        builder.append(", userId=");
        builder.append(userId);
        builder.append("]");
        return builder.toString();
    }

}
