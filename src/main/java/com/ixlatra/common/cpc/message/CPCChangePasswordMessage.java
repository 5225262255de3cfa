/*
 * Secure request to change a password, carrying the current and new passwords, a backup PublicKey
 * and an app code. fromObject copies all four fields. toString shows only the app code and whether
 * each password is set.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PublicKey;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Password change request message.
 */
public class CPCChangePasswordMessage extends CPCRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = -142157898916605136L;

    private String currentPassword;
    private String newPassword;
    /**
     * Set only through the constructor or fromObject; there is no setter.
     */
    private PublicKey backupKey2;

    /**
     * Not a constructor argument, so it stays null until setAppCode or fromObject sets it.
     */
    private String appCode;

    public CPCChangePasswordMessage() {
    }

    public CPCChangePasswordMessage(String currentPassword, String newPassword, PublicKey key2) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.backupKey2 = key2;
    }

    /**
     * Same value as serialVersionUID.
     */
    public long getRemoteId() {
        return -142157898916605136L;
    }

    /**
     * @return the current password
     */
    public String getCurrentPassword() {
        return currentPassword;
    }

    /**
     * @param currentPassword
     *            the current password to set
     */
    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    /**
     * @return the new password
     */
    public String getNewPassword() {
        return newPassword;
    }

    /**
     * @param newPassword
     *            the new password to set
     */
    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public PublicKey getBackupKey2() {
        return backupKey2;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    /**
     * Output looks like "CPCChangePasswordMessage[appCode = x currentPassword = true newPassword =
     * false]"; password text never appears.
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("CPCChangePasswordMessage[");
        buffer.append("appCode = ").append(appCode);
        // only tell whether the passwords are set
        buffer.append(" currentPassword = ").append(currentPassword != null);
        buffer.append(" newPassword = ").append(newPassword != null);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public void fromObject(Object o) {
        // Unchecked cast; any other type throws ClassCastException.
        final CPCChangePasswordMessage msg = (CPCChangePasswordMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
        this.backupKey2 = msg.backupKey2;
        this.appCode = msg.appCode;
    }

}
