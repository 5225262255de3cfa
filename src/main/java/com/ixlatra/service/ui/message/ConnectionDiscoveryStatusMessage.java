/*
 * Response message that carries one ConnectionDiscoveryStatus value; the status is set by the
 * constructor or copied from another instance by fromObject, and stays null when the no-arg
 * constructor is used.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;

/**
 * The status of the connection discovery of this computer.
 */
public class ConnectionDiscoveryStatusMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3362870810608805393L;

    private ConnectionDiscoveryStatus status;

    public ConnectionDiscoveryStatusMessage() {
    }

    public ConnectionDiscoveryStatusMessage(ConnectionDiscoveryStatus status) {
        this.status = status;
    }

    public ConnectionDiscoveryStatus getStatus() {
        return status;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // The base fields are copied first; an argument of any other class fails here with a
        // ClassCastException.
        final ConnectionDiscoveryStatusMessage msg = (ConnectionDiscoveryStatusMessage) o;
        this.status = msg.status;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID doubles as the remote id, so changing that constant changes both.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("status=").append(status);
        buffer.append(" ]");
        return buffer.toString();
    }
}
