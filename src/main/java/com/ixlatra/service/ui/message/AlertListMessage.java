package com.ixlatra.service.ui.message;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.message.Message;
import com.renrilin.utils.LangUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Carries a list of alerts and a flag that marks new alerts, and does its own byte encoding with
 * Java object streams. toBytes writes the list and then the flag, and fromBytes reads them back in
 * that order, so both must change together. Any failure on either side is rethrown unchecked, with
 * this message attached.
 */
public class AlertListMessage extends Message implements IServiceMessage {
    private static final long serialVersionUID = -5032214816476155230L;

    private List alerts;
    private boolean newAlert;

    public AlertListMessage() {

    }

    public AlertListMessage(List alerts, boolean newAlert) {
        this.alerts = alerts;
        this.newAlert = newAlert;
    }

    public long getRemoteId() {
        // The serial version id also serves as the remote id that tells this message type apart.
        return serialVersionUID;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream s = new ObjectOutputStream(out);
            // The list must hold only serializable elements, or writeObject fails and the error is
            // wrapped below.
            s.writeObject(alerts);
            s.writeBoolean(newAlert);
            // Flush pushes the object stream's buffered bytes into out before toByteArray reads
            // them.
            s.flush();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize AlertListMessage, " + e.getMessage(), e,
                    new Object[] { this });
        }
        return out.toByteArray();
    }

    public void fromBytes(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);

        try {
            ObjectInputStream s = new ObjectInputStream(in);
            // Unchecked cast: any list deserializes here, and a wrong element type only shows when
            // toString casts it.
            alerts = (List) s.readObject();
            newAlert = s.readBoolean();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize AlertListMessage, " + e.getMessage(), e,
                    new Object[] { this });
        }
    }

    public List getAlerts() {
        return alerts;
    }

    public boolean isNewAlert() {
        return newAlert;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("newAlert=").append(newAlert);
        // Alerts must be set, by the constructor or fromBytes, and every element must be an
        // IAlert, or the cast below fails.
        Iterator iter = alerts.iterator();
        while (iter.hasNext()) {
            IAlert a = (IAlert) iter.next();
            buffer.append(", ").append(a);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
