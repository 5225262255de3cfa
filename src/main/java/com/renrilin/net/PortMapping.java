/*
 * An immutable value for one router port forward: internal port, external port and lifetime in
 * seconds. Only the external port has a getter; toString shows all three.
 */
package com.renrilin.net;

/**
 * A port forwarded by the router (UPnP or NAT-PMP): connections to the external port reach the
 * internal port of this machine for the lifetime given.
 */
public class PortMapping {

    private final int internalPort;
    private final int externalPort;
    /**
     * Stored as given, with no range check; any unit conversion is the caller's.
     */
    private final int lifetimeSeconds;

    public PortMapping(int internalPort, int externalPort, int lifetimeSeconds) {
        this.internalPort = internalPort;
        this.externalPort = externalPort;
        this.lifetimeSeconds = lifetimeSeconds;
    }

    public int getExternalPort() {
        return this.externalPort;
    }

    @Override
    public String toString() {
        return "PortMapping[internalPort=" + this.internalPort + ", externalPort=" + this.externalPort + ", lifetime(s)="
            + this.lifetimeSeconds + "]";
    }
}
