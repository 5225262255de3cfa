/*
 * Response holding one optional computer name, set after construction through its setter rather
 * than a constructor argument; fromObject copies it after the parent's state and toString appends
 * it.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to an AccountMessage; when the licence key is used by another computer, that computer's
 * name.
 */
public class AccountResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 6214593129645503372L;

    /**
     * Stays null unless the setter or fromObject fills it, and toString then prints "null".
     */
    private String licenseKeyComputerName;

    public AccountResponseMessage() {
    }

    public String getLicenseKeyComputerName() {
        return licenseKeyComputerName;
    }

    public void setLicenseKeyComputerName(String licenseKeyComputerName) {
        this.licenseKeyComputerName = licenseKeyComputerName;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final AccountResponseMessage msg = (AccountResponseMessage) o;
        this.licenseKeyComputerName = msg.licenseKeyComputerName;
    }

    @Override
    public long getRemoteId() {
        // Same value as the serialVersionUID, so the two always change together.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("licenseKeyComputerName=").append(licenseKeyComputerName);
        buffer.append(" ]");
        return buffer.toString();
    }
}
