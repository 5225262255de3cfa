/*
 * Request carrying the current and new data passwords as strings, built on SimpleRequestMessage
 * with the CHANGE_DATA_PASSWORD id. fromObject copies the parent's state and then both passwords,
 * and toString masks each password that is set.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * Changes the data password (the private password that protects the backups); the answer is a
 * SimpleResponseMessage.
 */
public class ChangeDataPasswordRequestMessage extends SimpleRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = 1086147783134478981L;

    private String currentPassword;
    private String newPassword;

    /**
     * Unlike the two-argument constructor, passes no MessageId to SimpleRequestMessage and leaves
     * both passwords null.
     */
    public ChangeDataPasswordRequestMessage() {
    }

    public ChangeDataPasswordRequestMessage(String currentPassword, String newPassword) {
        super(MessageId.CHANGE_DATA_PASSWORD);
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ChangeDataPasswordRequestMessage msg = (ChangeDataPasswordRequestMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Never prints the passwords.
     */
    @Override
    public String toString() {
        // Each password shows as "****" when set and as null when absent; a message with only a
        // new password gives "currentPassword=null, newPassword=****".
        return super.toString() + "[ currentPassword=" + (currentPassword == null ? null : "****")
                + ", newPassword=" + (newPassword == null ? null : "****") + " ]";
    }
}
