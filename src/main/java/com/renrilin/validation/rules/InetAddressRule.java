/*
 * Splits an address into a host and an optional port, checks the host by its form, then checks the
 * port. Hosts are checked by pattern only; nothing is looked up.
 */
package com.renrilin.validation.rules;

import java.util.regex.Pattern;

/**
 * Checks network addresses written as host[:port], where host is a name, an IPv4 address or an
 * IPv6 address in brackets.
 */
public class InetAddressRule {

  public static final String ALL_IPS = "0.0.0.0";

  private static final Pattern HOST_NAME = Pattern
      .compile("^(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*\\.?$");

  private static final Pattern IPV4 = Pattern
      .compile("^((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$");

  /**
   * Loose IPv6 form: any mix of hex digits, colons and dots with at least one colon, so "::1"
   * matches.
   */
  private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]*:[0-9a-fA-F:.]*$");

  /**
   * Drops the whitespace around the address and around its ':', e.g. " host : 4242 " gives
   * "host:4242". Null stays null.
   */
  public static String getTrimmedHostPort(String hostPort) {
    if (hostPort == null) {
      return null;
    }
    return hostPort.trim().replaceAll("\\s*:\\s*", ":");
  }

  /**
   * @param hostPort the address, host[:port].
   * @param requirePort whether the port must be given.
   * @param allIPsAllowed whether 0.0.0.0 (every address of the machine) is accepted.
   */
  public static boolean isValidAddress(String hostPort, boolean requirePort, boolean allIPsAllowed) {
    if (hostPort == null || hostPort.length() == 0) {
      return false;
    }
    String host = hostPort;
    String port = null;
    // Brackets hold an IPv6 host, whose colons would otherwise clash with the port; after ']' only
    // ':port' or nothing may follow.
    if (hostPort.startsWith("[")) {
      int end = hostPort.indexOf(']');
      if (end < 0) {
        return false;
      }
      host = hostPort.substring(1, end);
      String rest = hostPort.substring(end + 1);
      if (rest.length() > 0) {
        if (!rest.startsWith(":")) {
          return false;
        }
        port = rest.substring(1);
      }
      if (!IPV6.matcher(host).matches()) {
        return false;
      }
    } else {
      // Without brackets the last colon starts the port, so "::1" splits into host ":" and port
      // "1", and then fails the host check.
      int colon = hostPort.lastIndexOf(':');
      if (colon >= 0) {
        host = hostPort.substring(0, colon);
        port = hostPort.substring(colon + 1);
      }
      if (!isValidHost(host, allIPsAllowed)) {
        return false;
      }
    }
    if (port == null) {
      // A missing port is accepted unless one is required.
      return !requirePort;
    }
    return isValidPort(port);
  }

  private static boolean isValidHost(String host, boolean allIPsAllowed) {
    if (ALL_IPS.equals(host)) {
      return allIPsAllowed;
    }
    if (IPV4.matcher(host).matches()) {
      return true;
    }
    // A name made of digits and dots only must be a valid IPv4 address.
    if (host.matches("[0-9.]+")) {
      return false;
    }
    return HOST_NAME.matcher(host).matches();
  }

  private static boolean isValidPort(String port) {
    // Allowing at most 5 digits keeps parseInt from overflowing; 0 and 65536 to 99999 then fail
    // the range check.
    if (!port.matches("[0-9]{1,5}")) {
      return false;
    }
    int p = Integer.parseInt(port);
    return p > 0 && p <= 65535;
  }
}
