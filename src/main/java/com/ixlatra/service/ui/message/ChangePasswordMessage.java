/*
 * Request carrying a hash of the current account password and the new password, filled through
 * setters since there is no field constructor. It implements ISecureMessage; fromObject copies
 * both fields with no parent call, and toString masks them.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Changes the account password; the answer is a ChangePasswordResultMessage.
 */
public class ChangePasswordMessage extends RequestMessage implements IServiceMessage, ISecureMessage {

    private static final long serialVersionUID = 2683900738930372191L;

    private String currentPasswordHash;
    private String newPassword;

    /**
     * Both fields stay null until the setters or fromObject fill them.
     */
    public ChangePasswordMessage() {
    }

    public String getCurrentPasswordHash() {
        return currentPasswordHash;
    }

    public void setCurrentPasswordHash(String currentPasswordHash) {
        this.currentPasswordHash = currentPasswordHash;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    @Override
    public void fromObject(Object o) {
        final ChangePasswordMessage msg = (ChangePasswordMessage) o;
        this.currentPasswordHash = msg.currentPasswordHash;
        this.newPassword = msg.newPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // Even the hash is masked, so neither value appears in the text; a null value stays
        // visible as null.
        buffer.append("currentPasswordHash=").append(currentPasswordHash == null ? null : "****");
        buffer.append(", newPassword=").append(newPassword == null ? null : "****");
        buffer.append(" ]");
        return buffer.toString();
    }
}
