/*
 * Request that chooses a security key type, with a data password and a private key. It is marked
 * as a secure message. fromObject copies all three fields from a received copy, and toString never
 * prints the raw password.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.PrivateKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

public class SecurityKeyTypeRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {

    private static final long serialVersionUID = 8908863209823066480L;

    private SecurityKeyType type;
    private String dataPassword;
    private PrivateKey privateKey;

    public SecurityKeyTypeRequestMessage() {

    }

    /**
     * Any of the three may be null; nothing here checks how they fit the chosen type.
     */
    public SecurityKeyTypeRequestMessage(SecurityKeyType type, String dataPassword, PrivateKey privateKey) {
        this.dataPassword = dataPassword;
        this.type = type;
        this.privateKey = privateKey;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public SecurityKeyType getType() {
        return type;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public void fromObject(Object o) {
        SecurityKeyTypeRequestMessage msg = (SecurityKeyTypeRequestMessage) o;
        // All three fields are copied by reference; a field added to this class must also be
        // copied here.
        dataPassword = msg.dataPassword;
        type = msg.type;
        privateKey = msg.privateKey;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The parent's text comes first, then this message's fields in brackets.
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("type=").append(type);
        if (dataPassword != null) {
            // The password goes through StringHasher.logPassword and is skipped entirely when
            // null, so the raw text never enters the string.
            buffer.append(", dataPassword=").append(StringHasher.logPassword(dataPassword));
        }
        // The private key is printed through its own toString, unmasked here.
        buffer.append(", privateKey=").append(privateKey);
        buffer.append(" ]");
        return buffer.toString();
    }

}
