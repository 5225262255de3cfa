/*
 * Response carrying a key string that is set after construction through setKey rather than a
 * constructor; it is marked ISecureMessage, and its toString hides the key.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * Answer to a WebLoginKeyRequestMessage: the one-time key.
 */
public class WebLoginKeyResponseMessage extends AbstractServiceResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = 8885885258039850528L;

    /**
     * Null until setKey or fromObject sets it.
     */
    private String key;

    public WebLoginKeyResponseMessage() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final WebLoginKeyResponseMessage msg = (WebLoginKeyResponseMessage) o;
        // Copied after the base response fields from a message of the same class.
        this.key = msg.key;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // Shows null when unset and **** otherwise, so logging the message leaves the key out.
        buffer.append("key=").append(key == null ? null : "****");
        buffer.append(" ]");
        return buffer.toString();
    }
}
