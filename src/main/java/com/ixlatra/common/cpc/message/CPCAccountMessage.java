/*
 * Carries a user, a licence key and a reset flag, all set together by the full constructor. The
 * no-argument constructor leaves them null and false until fromObject fills them from another
 * instance.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Changes the account at the CPC: the user details and/or a licence key. reset asks to move the
 * licence key from the computer that uses it to this one. The answer is a
 * CPCAccountResponseMessage.
 */
public class CPCAccountMessage extends CPCRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = -5015857826429117899L;

    private User user;
    private String licenseKey;
    private boolean reset;

    public CPCAccountMessage() {
    }

    public CPCAccountMessage(User user, String licenseKey, boolean reset) {
        this.user = user;
        this.licenseKey = licenseKey;
        this.reset = reset;
    }

    public User getUser() {
        return user;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isReset() {
        return reset;
    }

    @Override
    public void fromObject(Object o) {
        // o must be a CPCAccountMessage, or the cast throws ClassCastException. The user object is
        // shared with o, not copied.
        final CPCAccountMessage msg = (CPCAccountMessage) o;
        this.user = msg.user;
        this.licenseKey = msg.licenseKey;
        this.reset = msg.reset;
    }

    @Override
    public long getRemoteId() {
        // The class's own serialVersionUID is its remote id, so changing that constant also
        // changes the id the other side sees.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("user=").append(user);
        // A present key prints as four asterisks and a missing one as null, so the log shows
        // whether a key was sent but never its text.
        buffer.append(", licenseKey=").append(licenseKey == null ? null : "****");
        buffer.append(", reset=").append(reset);
        buffer.append(" ]");
        return buffer.toString();
    }
}
