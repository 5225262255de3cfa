/*
 * Response carrying configuration as an XML string; fromObject copies the base response fields and
 * then the XML.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.LangUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Response to a ConfigRequestMessage.
 * 
 */
public class CPCConfigResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 2847599537045235066L;
    private static final Logger log = Logger.getLogger(CPCConfigResponseMessage.class.getName());

    private String configXml;

    public CPCConfigResponseMessage() {
    }

    public CPCConfigResponseMessage(String configXml) {
        super();
        this.configXml = configXml;
    }

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    public long getRemoteId() {
        return 2847599537045235066L;
    }

    @Override
    public void fromObject(Object o) {
        // The superclass copies the base response fields before the XML string is taken.
        super.fromObject(o);
        final CPCConfigResponseMessage msg = (CPCConfigResponseMessage) o;
        this.configXml = msg.configXml;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        // The XML is included only when FINEST logging is enabled for this class's logger, so
        // normal logs show just the class name and hash code.
        if (log.isLoggable(Level.FINEST)) {
            buffer.append("configXml=").append(this.configXml);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
