/*
 * Request message carrying a configuration XML string and its date. fromObject copies both fields
 * from another instance of this class. toString always shows the date but adds the XML only when
 * the logger is enabled for FINEST.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.LangUtils;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPCStoreConfigMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -964283115418160227L;

    private static final Logger log = Logger.getLogger(CPCStoreConfigMessage.class.getName());

    private Date configDate;
    private String configXml;

    public CPCStoreConfigMessage() {

    }

    public CPCStoreConfigMessage(Date configDate, String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public Date getConfigDate() {
        return this.configDate;
    }

    public String getConfigXml() {
        return this.configXml;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type. Both fields are assigned by
        // reference, so this message and the source share the same Date object.
        final CPCStoreConfigMessage msg = (CPCStoreConfigMessage) o;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("configDate=").append(this.configDate);
        // At any level coarser than FINEST the XML is left out, and only the date appears.
        if (log.isLoggable(Level.FINEST)) {
            buffer.append(", configXml=").append(this.configXml);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

}
