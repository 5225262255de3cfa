/*
 * Response carrying the new version as text: the constructor turns a Long into its decimal string,
 * and fromObject and toString pass that text on.
 */
package com.ixlatra.service.ui.message;

/**
 * The service is upgrading to the new version; the desktop starts the upgrade UI and exits.
 */
public class UpgradingMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -7667309812449327902L;

    private String newVersion;

    public UpgradingMessage() {
    }

    public UpgradingMessage(Long newVersion) {
        // A null version stays null rather than becoming the text "null"; for example, 42L becomes
        // "42".
        this.newVersion = newVersion != null ? newVersion.toString() : null;
    }

    /**
     * The version number as text, the argument of the upgrade script.
     */
    public String getNewVersion() {
        return newVersion;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final UpgradingMessage msg = (UpgradingMessage) o;
        // Copies the text after the base response fields.
        this.newVersion = msg.newVersion;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ newVersion=" + newVersion + " ]";
    }
}
