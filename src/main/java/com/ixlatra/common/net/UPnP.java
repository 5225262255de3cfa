/*
 * Finds a UPnP internet gateway on the network interface that owns the local address, then uses it
 * to read the external IP and to add or remove TCP port mappings. Each public method goes through
 * discoverGateway(), which reuses the cached gateway while it still answers and searches again
 * otherwise. A null result from any method means no interface or gateway was available, or the
 * mapping was refused.
 */
package com.ixlatra.common.net;

import com.renrilin.net.PortMapping;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.logging.Logger;

import net.sbbi.upnp.impls.InternetGatewayDevice;

public class UPnP {
    private static final Logger log = Logger.getLogger(UPnP.class.getName());

    /**
     * Address used to pick the network interface. Null or a loopback address falls back to the
     * local host's address.
     */
    private final String localAddress;
    /**
     * Cached gateway shared by all calls. It is reset to null when a probe fails.
     */
    private InternetGatewayDevice gateway;

    public UPnP(final String localAddress) throws Exception {
        this.localAddress = localAddress;
    }

    private InternetGatewayDevice discoverGateway() throws Exception {
        // if we already have a gateway, check to make sure it's not stale
        if (gateway != null) {
            try {
                // A cheap request that checks the cached gateway still responds; any exception
                // marks it stale.
                gateway.getExternalIPAddress();
            } catch (final Exception e) {
                log.info(msg("Gateway is stale, rediscover"));
                gateway = null;
            }
        }

        if (gateway == null) {
            // Resolving through getByName means a host name also works here.
            InetAddress addr = localAddress != null ? InetAddress.getByName(localAddress) : null;
            if ((addr == null) || addr.isLoopbackAddress()) {
                final String localHostIP = InetAddress.getLocalHost().getHostAddress();
                addr = InetAddress.getByName(localHostIP);
            }

            // find the network interface for the address
            final NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
            // With no matching interface, gateway stays null and null is returned, so callers
            // return null without searching.
            if (ni != null) {
                final int timeout = 5000;
                final int ttl = 4;
                final int mx = 3;
                // The first device found is used even if several respond.
                final InternetGatewayDevice[] gateways = InternetGatewayDevice.getDevices(timeout, ttl, mx, ni);

                if ((gateways == null) || (gateways.length <= 0)) {
                    throw new Exception("Failed to located InternetGatewayDevice. addr=" + addr + ", ni.name="
                            + ni.getName());
                }

                gateway = gateways[0];
                log.info(msg("Found an InternetGatewayDevice"));
            }
        }

        return gateway;
    }

    public String getExternalAddress() throws Exception {
        String extAddr = null;
        final InternetGatewayDevice gateway = discoverGateway();

        if (gateway != null) {
            extAddr = gateway.getExternalIPAddress();
        }

        return extAddr;
    }

    public PortMapping createPortMapping(final int internalPort, final int externalPort, final int lifetimeSeconds)
            throws Exception {
        PortMapping mapping = null;
        final InternetGatewayDevice gateway = discoverGateway();

        if (gateway != null) {
            final String localHostIP = InetAddress.getLocalHost().getHostAddress();
            // The mapping points at the local host's address, not at localAddress. It is a TCP
            // mapping with a fixed description, and lifetimeSeconds is passed straight to the
            // gateway.
            final boolean mapped = gateway.addPortMapping("Backup", null, internalPort, externalPort, localHostIP,
                    lifetimeSeconds, "TCP");
            if (mapped) {
                // A PortMapping is only returned when the gateway reports success; otherwise the
                // result is null.
                mapping = new PortMapping(internalPort, externalPort, lifetimeSeconds);
            }
        }

        return mapping;
    }

    public void deletePortMapping(final int externalPort) {
        try {
            final InternetGatewayDevice gateway = discoverGateway();
            if (gateway != null) {
                // Only the external port and protocol identify the mapping to remove.
                final boolean unmapped = gateway.deletePortMapping(null, externalPort, "TCP");
                if (!unmapped) {
                    log.info(msg("Failed to unmap externalPort=" + externalPort));
                }
            }
        } catch (final Exception e) { //NOPMD
            // Errors are logged and swallowed, so deletePortMapping never throws.
            log.warning(msg("Exception deleting port mapping - externalPort=" + externalPort + ", " + e));
        }
    }

    //  ######################################
    //  Helper methods

    private String msg(final String m) {
        // Appends this object's toString, so each log line shows localAddress and the current
        // gateway.
        return "UPnP:: " + m + ", " + this;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("UPnP[");
        buffer.append("localAddress = ").append(localAddress);
        buffer.append(", gateway = ").append(gateway);
        buffer.append("]");
        return buffer.toString();
    }

}
