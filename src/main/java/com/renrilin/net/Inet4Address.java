/*
 * Static helpers between IPv4 text and raw bytes. getAddress resolves a literal or host name
 * through InetAddress and takes the first IPv4 result; getAddressString writes four bytes back as
 * dotted decimal.
 */
package com.renrilin.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Converts IPv4 addresses between their text form and their four bytes.
 */
public final class Inet4Address {

    private static final int LENGTH = 4;

    /**
     * No instances; all members are static.
     */
    private Inet4Address() {
    }

    /**
     * The four bytes of an IPv4 address given as text ("192.0.2.1") or as a host name.
     * 
     * @throws IOException when the host is unknown or has no IPv4 address
     */
    public static byte[] getAddress(String address) throws IOException {
        if (address == null) {
            throw new UnknownHostException("No address");
        }
        InetAddress[] all = InetAddress.getAllByName(address);
        // The resolver's order decides, and IPv6 results are skipped, so a host with both kinds
        // yields its first IPv4 address.
        for (InetAddress a : all) {
            if (a instanceof java.net.Inet4Address) {
                return a.getAddress();
            }
        }
        // Reached when every result is IPv6; UnknownHostException is an IOException, as declared.
        throw new UnknownHostException("Not an IPv4 address: " + address);
    }

    public static String getAddressString(byte[] address) {
        return getAddressString(address, 0);
    }

    /**
     * The dotted text of the four bytes starting at offset.
     */
    public static String getAddressString(byte[] address, int offset) {
        StringBuilder b = new StringBuilder(15);
        // Reads bytes offset to offset+3; a shorter array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < LENGTH; i++) {
            if (i > 0) {
                b.append('.');
            }
            // Masking turns the signed byte into 0..255, e.g. byte -64 prints as 192, not -64.
            b.append(address[offset + i] & 0xFF);
        }
        return b.toString();
    }
}
