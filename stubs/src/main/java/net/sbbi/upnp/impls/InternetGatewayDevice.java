// Stand-in for the SBBI UPnP library's InternetGatewayDevice (a UPnP router); not served by any registry.
// These machines have no UPnP router, so discovery finds none and callers go on as on a network without one.
package net.sbbi.upnp.impls;

import java.io.IOException;
import java.net.NetworkInterface;

public class InternetGatewayDevice {

    private InternetGatewayDevice() {
    }

    /**
     * Looks for gateways reachable through the given interface.
     *
     * @return null: no gateway is ever found
     */
    public static InternetGatewayDevice[] getDevices(int timeout, int ttl, int mx, NetworkInterface ni)
            throws IOException {
        // Always null, with no search sent; SBBI sends an SSDP search and returns null only when
        // no gateway answers.
        return null;
    }

    public String getExternalIPAddress() throws IOException {
        throw new IOException("No internet gateway device");
    }

    public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
            String internalClient, int leaseDuration, String protocol) throws IOException {
        throw new IOException("No internet gateway device");
    }

    public boolean deletePortMapping(String remoteHost, int externalPort, String protocol) throws IOException {
        throw new IOException("No internet gateway device");
    }
}
