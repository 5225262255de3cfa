/*
 * Request message that wraps a single IAlert; fromObject copies the alert reference from another
 * CPCAlertMessage.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;

/**
 * An asynchronous notification that alerts (@see IAlert) exist.
 * CPCAlertMessage request message to CPC.
 *
 *
 */
public class CPCAlertMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5913191712105779653L;

    private IAlert alert;

    public CPCAlertMessage() {
    }

    public CPCAlertMessage(IAlert alert) {
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    @Override
    public void fromObject(Object o) {
        final CPCAlertMessage msg = (CPCAlertMessage) o;
        this.alert = msg.alert;
    }

    /**
     * Same value as serialVersionUID.
     */
    public long getRemoteId() {
        return 5913191712105779653L;
    }

}
