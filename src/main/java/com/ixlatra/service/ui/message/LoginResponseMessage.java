/*
 * Answers a login with a Properties set that the service can fill with error details for the
 * client. In fromObject the parent copies its own state before the properties are taken.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Answer to a LoginRequestMessage; the properties carry details of an error (e.g. the address
 * of the server to use instead).
 */
public class LoginResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3342896301675134116L;

    /**
     * Starts as an empty set, so a newly built message never returns null from getProperties and
     * callers can add entries to it directly.
     */
    private Properties properties = new Properties();

    public LoginResponseMessage() {
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final LoginResponseMessage msg = (LoginResponseMessage) o;
        this.properties = msg.properties;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("properties=").append(properties);
        buffer.append(" ]");
        return buffer.toString();
    }
}
