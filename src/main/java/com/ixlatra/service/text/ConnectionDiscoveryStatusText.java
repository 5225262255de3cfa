/*
 * Turns a connection discovery status into user text by testing for null, running and success in
 * that order, then looking up the matching key through CPText.
 */
package com.ixlatra.service.text;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.service.CPText;

/**
 * User text for the state of connection discovery, keyed "ConnectionDiscoveryStatusText." plus a name.
 */
public class ConnectionDiscoveryStatusText {
    private static final String NAME = ConnectionDiscoveryStatusText.class.getSimpleName() + ".";

    private ConnectionDiscoveryStatusText() {
    }

    /**
     * "unknown" without a status, "running" while discovery runs, else success with the external address or
     * failure.
     */
    public static String getStatusLine(ConnectionDiscoveryStatus status) {
        if (status == null) {
            return CPText.getString(NAME + "unknown");
        }
        if (status.isRunning()) {
            return CPText.getString(NAME + "running");
        }
        if (status.isSuccess()) {
            // The external address and the port are joined with a colon into one argument. Because
            // running is tested first, a status that is still running never reports success.
            return CPText.getString(NAME + "success", status.getExternalAddress() + ":" + status.getPort());
        }
        return CPText.getString(NAME + "failed");
    }
}
