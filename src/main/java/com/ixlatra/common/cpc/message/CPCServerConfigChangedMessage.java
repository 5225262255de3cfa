/*
 * Carries a server name and a website hostname, both null when the message is built without
 * arguments. It extends the response base, so fromObject copies the base response state before the
 * two strings.
 */
package com.ixlatra.common.cpc.message;

/**
 * Sent when the server configuration changes.
 * 
 */
public class CPCServerConfigChangedMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 7327407916236721768L;

    private String name;
    private String websiteHostname;

    public CPCServerConfigChangedMessage() {
    }

    public CPCServerConfigChangedMessage(String name, String websiteHostname) {
        this.name = name;
        this.websiteHostname = websiteHostname;
    }

    public String getName() {
        return name;
    }

    public String getWebsiteHostname() {
        return websiteHostname;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Base response state is copied first; the cast below throws ClassCastException for any
        // other message type.
        super.fromObject(o);
        CPCServerConfigChangedMessage msg = (CPCServerConfigChangedMessage) o;
        this.name = msg.name;
        this.websiteHostname = msg.websiteHostname;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("name=").append(name);
        // Either value prints as null when unset.
        buffer.append(", websiteHostname=").append(websiteHostname);
        buffer.append(" ]");
        return buffer.toString();
    }

}
