/*
 * Request carrying one alert id string, set by the constructor; fromObject copies it with no
 * parent call, and toString appends it after RequestMessage's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * The user closed the alert with the given guid.
 */
public class AlertRemoveMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -8329299462744345489L;

    /**
     * Null after the no-argument constructor; it is returned and printed as is.
     */
    private String alertId;

    public AlertRemoveMessage() {
    }

    public AlertRemoveMessage(String alertId) {
        this.alertId = alertId;
    }

    public String getAlertId() {
        return alertId;
    }

    @Override
    public void fromObject(Object o) {
        final AlertRemoveMessage msg = (AlertRemoveMessage) o;
        this.alertId = msg.alertId;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID doubles as the remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("alertId=").append(alertId);
        buffer.append(" ]");
        return buffer.toString();
    }
}
