/*
 * Carries a list of alerts whose element type is left open. The list starts empty, and fromObject
 * replaces it with the received message's list after the base response state is copied.
 */
package com.ixlatra.common.cpc.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Alerts (CustomAlert) the CPC broadcasts to its clients.
 */
public class CPCAlertListBroadcastMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -530962611433276929L;

    private List<?> alerts = new ArrayList<Object>();

    public CPCAlertListBroadcastMessage() {
    }

    public List<?> getAlerts() {
        return alerts;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPCAlertListBroadcastMessage msg = (CPCAlertListBroadcastMessage) o;
        // Takes o's list itself, so both messages share one list.
        this.alerts = msg.alerts;
    }

    @Override
    public String toString() {
        return super.toString() + "[ alerts=" + alerts + " ]";
    }
}
