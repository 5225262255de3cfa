/*
 * Request that identifies the connecting client by application code, user name and user home;
 * fromObject copies all three from another instance and toString prints them for logs.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Sent by a client after connecting: which application and user it is. The service answers with
 * the licence, the config, the social network, the alerts and the backup summary.
 */
public class StatusQueryMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -5709225507057822969L;

    private String appCode;
    private String username;
    /**
     * Read only through fromObject and toString in this class.
     */
    private String userHome;

    public StatusQueryMessage() {
    }

    public StatusQueryMessage(String appCode, String username, String userHome) {
        this.appCode = appCode;
        this.username = username;
        this.userHome = userHome;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void fromObject(Object o) {
        // Copies all three fields; any other type fails the cast with ClassCastException.
        final StatusQueryMessage msg = (StatusQueryMessage) o;
        this.appCode = msg.appCode;
        this.username = msg.username;
        this.userHome = msg.userHome;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Starts from the base request's toString and appends the fields in brackets, with nulls
        // printed as null.
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("appCode=").append(appCode);
        buffer.append(", username=").append(username);
        buffer.append(", userHome=").append(userHome);
        buffer.append(" ]");
        return buffer.toString();
    }
}
