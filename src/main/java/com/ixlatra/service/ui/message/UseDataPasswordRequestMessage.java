/*
 * Request carrying a data password as a plain String field; it is marked ISecureMessage, and its
 * toString masks the password so printing the message does not reveal it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * The data password that opens the backups protected by it; the answer is a
 * UseDataPasswordResponseMessage.
 */
public class UseDataPasswordRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {

    private static final long serialVersionUID = -3400505596011317846L;

    /**
     * Null after the no-argument constructor until fromObject copies it.
     */
    private String dataPassword;

    public UseDataPasswordRequestMessage() {
    }

    public UseDataPasswordRequestMessage(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    @Override
    public void fromObject(Object o) {
        final UseDataPasswordRequestMessage msg = (UseDataPasswordRequestMessage) o;
        // Copies the password reference from another instance of this class; any other type fails
        // the cast.
        this.dataPassword = msg.dataPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // Prints null when no password is set and **** otherwise, whatever the password's length.
        buffer.append("dataPassword=").append(dataPassword == null ? null : "****");
        buffer.append(" ]");
        return buffer.toString();
    }
}
