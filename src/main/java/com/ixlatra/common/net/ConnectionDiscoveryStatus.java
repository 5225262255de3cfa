/*
 * All five values are final and set once by the constructor, so a changed state is a new object
 * rather than an update. Running, success, address and port have getters, and toString shows all
 * five, the type included.
 */
package com.ixlatra.common.net;

import java.io.Serializable;

/**
 * State of the connection discovery of this computer: whether a test runs, whether the last one
 * succeeded, and the external address, port and kind of connection found.
 */
public class ConnectionDiscoveryStatus implements Serializable {

    private static final long serialVersionUID = -5095320277937851312L;

    private final boolean running;
    private final boolean success;
    private final String externalAddress;
    private final int port;
    private final ConnectionDiscoveryType type;

    /**
     * Values are stored as given, without checks, so a null address or any port number passes
     * through.
     */
    public ConnectionDiscoveryStatus(boolean running, boolean success, String externalAddress, int port,
            ConnectionDiscoveryType type) {
        this.running = running;
        this.success = success;
        this.externalAddress = externalAddress;
        this.port = port;
        this.type = type;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getExternalAddress() {
        return externalAddress;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[running=" + running + ", success=" + success + ", externalAddress="
                + externalAddress + ", port=" + port + ", type=" + type + "]";
    }
}
