/*
 * Carries one string, set by setKey or copied by fromObject after the base response state. It
 * stays null until one of them runs.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * Answer of the CPC with a one-time key that logs the user in to the website.
 */
public class CPCWebLoginKeyResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = 424749194690910530L;

    private String key;

    public CPCWebLoginKeyResponseMessage() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public long getRemoteId() {
        // This class's serialVersionUID doubles as its remote id.
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPCWebLoginKeyResponseMessage msg = (CPCWebLoginKeyResponseMessage) o;
        // o must be of this class, or the cast throws ClassCastException.
        this.key = msg.key;
    }

    /**
     * Tells only whether a key is present, never the key.
     */
    @Override
    public String toString() {
        return super.toString() + "[ keyExists=" + (key != null) + " ]";
    }
}
