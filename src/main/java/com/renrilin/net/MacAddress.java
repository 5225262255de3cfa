/*
 * Finds a hardware address by running a platform network command and scanning its output. On
 * Windows it runs ipconfig /all and on Linux it runs ifconfig for eth0. Any other or missing
 * os.name gives no result. Failures are logged at INFO rather than thrown, and every path that
 * finds nothing returns "NA".
 */
package com.renrilin.net;

import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacAddress {
	private static final Logger log = Logger.getLogger(MacAddress.class.getName());

	public static String getMacAddress() {
		String mac = null;
		try {
			String osName = SystemProperties.getOptional("os.name");
			log.finer("os.name=" + osName);
			if (osName != null) {
				osName = osName.toLowerCase();
				if (osName.indexOf("window") > -1) {
					mac = getWindowsMacAddress();
				} else if (osName.indexOf("linux") > -1) {
					mac = getLinuxMacAddress();
				}
			}
		} catch (Exception e) {
			log.log(Level.INFO, "Exception", e);
		}
		if (mac == null) {
			mac = "NA";
		}
		log.finer("mac=" + mac);
		return mac;
	}

	private static String getWindowsMacAddress() throws Exception {
		String mac = null;
		Process p = Runtime.getRuntime().exec("ipconfig /all");
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = in.readLine()) != null) {
			// Each line is lowercased before matching, so the returned address is lowercase too.
			line = line.toLowerCase();
			if (line.indexOf("physical") > -1) {
				// Only the first line containing "physical" counts, and the value is everything
				// after that line's first colon, trimmed.
				mac = line.substring(line.indexOf(':') + 1).trim();
				break;
			}
		}
		return mac;
	}

	private static String getLinuxMacAddress() throws Exception {
		String mac = null;
		Process p = Runtime.getRuntime().exec("/sbin/ifconfig eth0");
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		int hwInd = -1;
		while ((line = in.readLine()) != null) {
			line = line.toLowerCase();
			if ((hwInd = line.indexOf("hwaddr")) > -1) {
				// Adding 6 skips the six letters of "hwaddr" and keeps the trimmed text after the
				// label.
				mac = line.substring(hwInd + 6).trim();
				break;
			}
		}
		return mac;
	}

	public static void main(String[] args) {
		System.out.println("MAC=" + MacAddress.getMacAddress());
	}

}
