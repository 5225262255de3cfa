package com.renrilin.net;

/**
 * Representation of the standard IPV4 traffic classes.
 */
public enum TrafficClass {
	/** Represents NORMAL (best effort) traffic */
	NORMAL(0x00),
	/** Represents LOWCOST traffic */
	LOWCOST(0x02),
	/** Represents HIGHRELIABILITY traffic (reliable) */
	RELIABILITY(0x04),
	/** Represents HIGHTHROUGHPUT traffic (high bandwidth) */
	THROUGHPUT(0x08),
	/** Represents LOWDELAY (minimize delay) traffic */
	LOWDELAY(0x10);

	/**
	 * Values are IPv4 type-of-service bits. SocketFactory skips NORMAL's 0, leaving the OS
	 * default.
	 */
	private int typeOfService;

	private TrafficClass(int typeOfService) {
		this.typeOfService = typeOfService;
	}

	/**
	 * IP Type of Service value, as passed to java.net.Socket#setTrafficClass(int).
	 */
	public int typeOfService() {
		return typeOfService;
	}
}
