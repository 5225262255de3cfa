/*
 * Answers questions about the local machine's network from two sources: the JDK's NetworkInterface
 * and InetAddress APIs, and external tools (lsof, netstat, ifconfig, ipconfig) chosen by the
 * current OS. Each method is static and stateless, and the methods work independently of one
 * another. The query methods catch the exceptions they expect and return false, null, an empty
 * string or a fallback value instead of throwing them. getComputerName and getLanHostAddress fall
 * back to getComputerHostAddress when their own lookups give nothing. main runs every query once
 * and prints what it gets.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Network {
	private static final Logger log = Logger.getLogger(Network.class.getName());

	/**
	 * Interface-name prefix that isConnected skips; startsWith matches both "lo" and names such as
	 * "lo0".
	 */
	private static final String LOOPBACK = "lo";
	/**
	 * Last-resort name, used when every lookup in getComputerName comes back without a value.
	 */
	private static final String DEFAULT_COMPUTER_NAME = "Computer";

	/**
	 * Commands run by netstat(). The lsof variants list internet sockets (-i) ANDed (-a) with
	 * processes whose command name begins with Crash or java, with numeric hosts and ports. The
	 * Windows and Solaris variants list TCP connections.
	 */
	private interface NetstatCommand {
		static String[] Mac = new String[] { "lsof", "-PnTfqs", "-a", "-i", "-c", "Crash", "-c", "java" };

		static String[] Linux = new String[] { "lsof", "-Pn", "-a", "-i", "-c", "Crash", "-c", "java" };

		static String[] Windows = new String[] { "netstat", "-anop", "tcp" };

		static String[] Solaris = new String[] { "netstat", "-P tcp", "-anp" };
	}

	/**
	 * Commands run by ifconfig(). Only Solaris passes -a, and Windows uses ipconfig /all instead.
	 */
	private interface IfconfigCommand {
		static String[] Mac = new String[] { "/sbin/ifconfig" };

		static String[] Linux = new String[] { "/sbin/ifconfig" };

		static String[] Windows = new String[] { "ipconfig", "/all" };

		static String[] Solaris = new String[] { "/sbin/ifconfig", "-a" };
	}

	/**
	 * Returns true as soon as any interface whose name does not start with "lo" reports at least
	 * one address. Interface up/down state is not consulted, so an assigned address alone counts.
	 * A SocketException yields false after its trace is printed.
	 */
	public static boolean isConnected() {
		boolean connected = false;
		try {
			Enumeration<NetworkInterface> iterfaces = NetworkInterface.getNetworkInterfaces();
			while (iterfaces.hasMoreElements()) {
				NetworkInterface itef = iterfaces.nextElement();
				if (itef.getName().startsWith(LOOPBACK))
					continue;
				Enumeration<InetAddress> addresses = itef.getInetAddresses();
				if (addresses.hasMoreElements()) {
					connected = true;
					break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return connected;
	}

	/**
	 * Returns the name of this computer.
	 */
	public static String getComputerName() {
		// Lookups run in order, each only if the ones before gave no value: the COMPUTERNAME
		// property, the local host name, on Windows the COMPUTERNAME environment variable, then
		// the local host address, then the default.
		String name = SystemProperties.getOptional("COMPUTERNAME");
		if (!LangUtils.hasValue(name)) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException ex) {
				// fall through to the next lookup
			}
		}

		if (!LangUtils.hasValue(name) && SystemProperties.isOs(Os.Windows)) {
			name = System.getenv("COMPUTERNAME");
		}

		if (!LangUtils.hasValue(name))
			name = getComputerHostAddress();

		if (!LangUtils.hasValue(name))
			name = DEFAULT_COMPUTER_NAME;

		if (SystemProperties.isOs(Os.Macintosh)) {
			// Strip the ".local" suffix from the host name
			int index = name.indexOf(".local");
			// index > 0 leaves a name that begins with ".local" whole. For example, "studio.local"
			// gives index 6 and becomes "studio".
			if (index > 0)
				name = name.substring(0, index);
		}
		return name;
	}

	/**
	 * Returns the host address of this computer.
	 */
	public static String getComputerHostAddress() {
		// Returns the textual IP of whatever InetAddress.getLocalHost resolves to. If the local
		// host name cannot be resolved, it logs a warning and returns null.
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			log.warning("Unable to get computer's host address!");
			return null;
		}
	}

	/**
	 * Returns a string of the results of running netstat. Returns an empty string if this call fails.
	 */
	public static String netstat() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		// Empty by default, so an unrecognised OS skips the run and the method returns "". The
		// catch block can still print cmd.
		String[] cmd = new String[0];
		try {
			if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = NetstatCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = NetstatCommand.Linux;
			} else if (SystemProperties.isOs(Os.Windows)) {
				cmd = NetstatCommand.Windows;
			} else if (SystemProperties.isOs(Os.Solaris)) {
				cmd = NetstatCommand.Solaris;
			}

			if (cmd.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
				runner.start();
				// Output on stderr is only logged at INFO; whatever the runner wrote to outBuf is
				// still returned.
				if (errBuf.length() > 0)
					log.info("netstat(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
			}
		} catch (Throwable e) {
			// Throwable, Errors included, is caught so callers always get a string back. The
			// DebugException is used only to build the log message.
			DebugException d = new DebugException("Exception running netstat cmd=" + Arrays.asList(cmd) + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), e);
		}
		return outBuf.toString();
	}

	/**
	 * Returns a string of the results of running ifconfig. Returns an empty string if this call fails.
	 */
	public static String ifconfig() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		// Same flow as netstat(), using the IfconfigCommand table.
		String[] cmd = new String[0];
		try {
			if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = IfconfigCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = IfconfigCommand.Linux;
			} else if (SystemProperties.isOs(Os.Windows)) {
				cmd = IfconfigCommand.Windows;
			} else if (SystemProperties.isOs(Os.Solaris)) {
				cmd = IfconfigCommand.Solaris;
			}
			if (cmd.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
				runner.start();
				if (errBuf.length() > 0)
					log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
			}
		} catch (Throwable e) {
			DebugException d = new DebugException("Exception running ifconfig cmd=" + Arrays.asList(cmd) + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), e);
		}
		return outBuf.toString();
	}

	/**
	 * Returns ip address of the router.
	 */
	public static String getRouterIP() {
		try {
			Process result = Runtime.getRuntime().exec("netstat -rn");
			BufferedReader in = new BufferedReader(new InputStreamReader(result.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (line.startsWith("default") || line.startsWith("0.0.0.0")) {
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken(); // pass over destination
					if (SystemProperties.isOs(Os.Windows)) {
						st.nextToken(); // pass over Netmask
					}

					String routerIP = st.nextToken(); // gateway
					return routerIP;
				}
			}
			// With no default-route row the result is null. A matching row with too few tokens
			// throws NoSuchElementException, which the catch also turns into null.
			return null;
		} catch (Exception e) {
			log.warning("Exception getting router ip! " + e);
			return null;
		}
	}

	/**
	 * Returns host address of interface user would most likely want friends (or anyone on same LAN) to communicate through.
	 */
	public static String getLanHostAddress() {
		String hostAddress = null;
		try {
			// Interfaces are visited in name order via the TreeMap, and each interface's addresses
			// in reverse enumeration order. The first IPv4 address that is neither loopback nor
			// link-local and answers isReachable within 250 ms wins.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// Sort interfaces by name.
			TreeMap<String, NetworkInterface> sorted = new TreeMap<String, NetworkInterface>();
			while (interfaces.hasMoreElements()) {
				NetworkInterface itef = interfaces.nextElement();
				sorted.put(itef.getName(), itef);
			}

			for (NetworkInterface itef : sorted.values()) {
				// Ends the outer loop once an inner loop has found an address.
				if (hostAddress != null) {
					break;
				}
				Enumeration<InetAddress> ie = itef.getInetAddresses();

				// Check the addresses of each interface in reverse order.
				List<InetAddress> reversed = new ArrayList<InetAddress>();
				while (ie.hasMoreElements()) {
					InetAddress addr = ie.nextElement();
					reversed.add(addr);
				}
				Collections.reverse(reversed);

				for (InetAddress addr : reversed) {
					if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
						if (addr instanceof Inet6Address) {
							// IPv6 addresses are skipped
							continue;
						}

						try {
							// Only use an address that is actually reachable.
							if (addr.isReachable(250)) {
								hostAddress = addr.getHostAddress();
								break;
							}
						} catch (IOException e) {
							// An I/O error while probing is only logged, and the search moves on
							// to the next candidate.
							log.warning("IOException testing isReachable for addr=" + addr + ", " + e);
						}
					}
				}
			}
		} catch (SocketException e) {
			// If enumeration fails, hostAddress stays null and the fallback below applies; that
			// fallback can itself return null.
			log.warning("SocketException getting network interfaces! " + e);
		}

		// Fall back to the local host address
		if (hostAddress == null) {
			hostAddress = getComputerHostAddress();
		}
		return hostAddress;
	}

	/**
	 * Prints the result of each query once, for a manual check on a machine.
	 */
	public static void main(String[] args) {
		System.out.println("\nis connected=" + isConnected());
		String result = netstat();
		System.out.println("netstat\n" + result);

		result = ifconfig();
		System.out.println("ifconfig\n" + result);

		String routerIP = getRouterIP();
		System.out.println("routerIP=" + routerIP);

		String publicHostAddress = getLanHostAddress();
		System.out.println("publicHostAddress=" + publicHostAddress);
	}
}
