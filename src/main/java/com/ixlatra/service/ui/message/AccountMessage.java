/*
 * Request carrying user details, a licence key and a reset flag, built once through the
 * constructor and read through getters. It extends RequestMessage directly, so fromObject copies
 * only its own three fields without a parent call, and getRemoteId returns its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Changes the account: the user details and/or a licence key. reset asks to move the licence key
 * from the computer that uses it to this one. The service passes it on to the CPC; the answer is an
 * AccountResponseMessage.
 */
public class AccountMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 6907109271886455091L;

    private User user;
    private String licenseKey;
    private boolean reset;

    public AccountMessage() {
    }

    public AccountMessage(User user, String licenseKey, boolean reset) {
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
        final AccountMessage msg = (AccountMessage) o;
        this.user = msg.user;
        this.licenseKey = msg.licenseKey;
        this.reset = msg.reset;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID doubles as the remote id, so changing it changes both the
        // serialized form and the id this message is known by.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("user=").append(user);
        // The key is masked as "****" so the text never shows it; a null key still prints as null,
        // so absent and present keys can be told apart.
        buffer.append(", licenseKey=").append(licenseKey == null ? null : "****");
        buffer.append(", reset=").append(reset);
        buffer.append(" ]");
        return buffer.toString();
    }
}
