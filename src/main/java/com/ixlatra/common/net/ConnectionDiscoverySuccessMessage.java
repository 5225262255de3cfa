/*
 * Success reply to a connection discovery test; it has the same fields and encoding as the
 * advertise message it extends.
 */
package com.ixlatra.common.net;

public final class ConnectionDiscoverySuccessMessage extends ConnectionDiscoveryAdvertiseMessage {

    private static final long serialVersionUID = 5837379679682888562L;

    public ConnectionDiscoverySuccessMessage() {
        super();
    }

    public ConnectionDiscoverySuccessMessage(final long testId, final int externalPort, final ConnectionDiscoveryType type) {
        super(testId, externalPort, type);
    }

    @Override
    public long getRemoteId() {
        // The class's own serialVersionUID doubles as its remote id, so it is told apart from the
        // parent advertise message.
        return serialVersionUID;
    }

}
