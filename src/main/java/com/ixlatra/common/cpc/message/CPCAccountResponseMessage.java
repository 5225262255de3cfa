/*
 * Read-only carrier of the CPC's answer. It has no setters, so its licence, password and computer
 * name arrive only through fromObject. That method first lets the base response class copy its own
 * state and then takes the three fields from the received instance.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Answer of the CPC to a change of the account (user details or licence key). It carries the
 * licence and password the CPC sent, and, when a licence key is in use on another computer, that
 * computer's name.
 */
public class CPCAccountResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = 7628970738500390853L;

    private CPLicense license;
    private String password;
    private String licenseKeyComputerName;

    public CPCAccountResponseMessage() {
    }

    public CPLicense getLicense() {
        return license;
    }

    public String getPassword() {
        return password;
    }

    public String getLicenseKeyComputerName() {
        return licenseKeyComputerName;
    }

    @Override
    public long getRemoteId() {
        // Returns this class's serialVersionUID, so each message class has its own remote id.
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Runs after super.fromObject. o must be a CPCAccountResponseMessage, or the cast throws
        // ClassCastException.
        final CPCAccountResponseMessage msg = (CPCAccountResponseMessage) o;
        this.license = msg.license;
        this.password = msg.password;
        this.licenseKeyComputerName = msg.licenseKeyComputerName;
    }

    /**
     * Tells only whether a password is present, never the password.
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ license=").append(license);
        buffer.append(", passwordExists=").append(password != null);
        buffer.append(", licenseKeyComputerName=").append(licenseKeyComputerName);
        buffer.append(" ]");
        return buffer.toString();
    }
}
