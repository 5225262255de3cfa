/*
 * Response that returns the service config as an XML string; fromObject copies it after the base
 * response fields and toString prints it in full.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to an UpdateConfigRequestMessage: the service config as XML after the update (null on
 * failure).
 */
public class UpdateConfigResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 2452611131206152291L;

    private String configXml;

    public UpdateConfigResponseMessage() {
    }

    public UpdateConfigResponseMessage(String configXml) {
        this.configXml = configXml;
    }

    public String getConfigXml() {
        return configXml;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Copies the XML reference from a message of the same class; any other type fails the
        // cast.
        final UpdateConfigResponseMessage msg = (UpdateConfigResponseMessage) o;
        this.configXml = msg.configXml;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // The whole XML text goes into the string, so log lines holding this message can be long.
        buffer.append("configXml=").append(configXml);
        buffer.append(" ]");
        return buffer.toString();
    }
}
