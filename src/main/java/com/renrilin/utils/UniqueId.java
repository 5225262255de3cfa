package com.renrilin.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Class that generates unique id strings, not very efficiently.
 */
public class UniqueId {

	private static final Logger log = Logger.getLogger( UniqueId.class.getName() );

	static int idCounter = 0;
	private static final long BASE_TIME = 1020747600139L;
	private static final long MIN_TIME = 1080453600000L; // March 28th 2004
	private static Monitor lastTimeMonitor = new Monitor();
	private static long lastTime;
	private static int hostId;

	public static synchronized String getUniqueId() {
		String ipAddress = null;
		try {
			ipAddress = java.net.InetAddress.getLocalHost().toString();
		} catch ( UnknownHostException e ) {
			ipAddress = "no_ip";
		}
		return ipAddress + "-" + System.currentTimeMillis() + "-" + idCounter++;
	}

	/**
	 * Generate a time based ID that is unique to this host and time
	 */
	public static final long generateId() {
		long current = System.currentTimeMillis();
		if ( current < MIN_TIME ) {
			// A clock before MIN_TIME is replaced by MIN_TIME plus 0 to 32,766 ms of random
			// jitter.
			current = MIN_TIME + ( new Random() ).nextInt( Short.MAX_VALUE );
		}

		// use 100ths of a second
		long now = ( current - BASE_TIME ) / 10; // lop off least significant 2 fields

		long createTime;
		synchronized ( lastTimeMonitor ) {
			// If fewer than 10 ms have passed, the value is bumped by one, so IDs from this
			// process never repeat and may run ahead of the clock.
			if ( lastTime < now ) {
				lastTime = now;
			} else {
				lastTime += 1;
			}
			// store the last one so next one doesn't match
			createTime = lastTime;
		}

		// The low 24 bits hold the host part and the rest hold the time count.
		return ( createTime << 24 ) | getHostId();
	}

	private static synchronized int getHostId() {
		if ( hostId == 0 ) {
			int id = 0;
			try {
				byte[] addr = InetAddress.getLocalHost().getAddress();
				for ( int i = 0; i < 4; i++ ) {
					byte b = addr[i];
					// Turns the signed byte into 0 to 255 (e.g. -64 becomes 192) and packs the
					// first four address bytes from high to low.
					id = ( id << 8 ) | ( b < 0 ? ( 256 + b ) : (int) b );
				}
			} catch ( Exception e ) {
				log.warning( "critical error converting IP address into int" );
				id = (int) System.currentTimeMillis();
			}
			// Masked to 24 bits so it fits under the shifted time. A result of 0 leaves hostId
			// unset, so the lookup repeats on the next call.
			hostId = id & 0x00FFFFFF;
		}

		return hostId;
	}

	private static class Monitor {
	}

	public static void main( String[] args ) {
		System.out.println( UniqueId.generateId() );
	}
}
