/*
 * Speaks the NAT-PMP protocol over UDP to a router on the local network. It fetches the router's
 * external address and creates or deletes TCP port mappings. Each operation builds a fixed-size
 * byte request and passes it to sendMsg, which sends it once to port 5351 and polls for a reply
 * with growing pauses. The caller then reads the result code and payload at fixed offsets. With no
 * reply, getExternalAddress returns null, mapPort throws IOException, and deletePortMapping logs
 * and swallows that exception.
 */
package com.renrilin.net;

import com.renrilin.io.Unsigned;
import com.renrilin.lang.ThreadUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NatPMP {

	private static final Logger log = Logger.getLogger(NatPMP.class.getName());

	private static final byte VERSION = 0;
	private static final int DEVICE_PORT = 5351;

	private static final int MSG_DELAY = 250;
	private static final int MAX_WAIT = 64000;
	
	private final InetAddress routerAddr;

	/**
	 * 
	 * @param routerAddr
	 *            - addr of router connected directly to the client machine containing this PP client.
	 * @throws Exception
	 */
	public NatPMP(InetAddress routerAddr) throws Exception {
		// isSiteLocalAddress accepts only private 10/8, 172.16/12 and 192.168/16 addresses, and
		// anything else is rejected with a bare Exception.
		if (!routerAddr.isSiteLocalAddress()) {
			log.warning("NapPMP:: Only for site local addresses. routerAddr=" + routerAddr);
			throw new Exception();
		}
		this.routerAddr = routerAddr;
	}

	public String getExternalAddress() throws PortUnreachableException, Exception {
		String extAddr = null;
		// The request is two bytes, version 0 and opcode 0. The 12-byte reply holds the result
		// code at offset 2, an uptime at offset 4, and the address starting at offset 8.
		byte[] request = new byte[] { VERSION, OpCode.EXT_ADDR };
		byte[] response = new byte[12];
		boolean rcvd = sendMsg(request, response, 5000);
		if (rcvd) {
			int resultCode = Unsigned.fromUnsignedShort(response, 2);
			if (resultCode != ResultCode.SUCCESS) {
				log.info(msg("getExternalAddress: ERROR! resultCode=" + resultCode));
			} else {
				long mappingUptime = Unsigned.fromUnsignedInt(response, 4);
				extAddr = Inet4Address.getAddressString(response, 8);
				log.info(msg("getExternalAddress: extAddr=" + extAddr + ", mappingUptime=" + mappingUptime));
			}
		}
		return extAddr;
	}

	/**
	 * 
	 * @param internalPort
	 * @param externalPort
	 * @param lifetimeSeconds
	 * @return the mapping, or null if the router reported an error
	 * @throws PortUnreachableException
	 * @throws Exception
	 */
	public PortMapping createPortMapping(int internalPort, int externalPort, int lifetimeSeconds)
			throws PortUnreachableException, Exception {
		return mapPort(true, internalPort, externalPort, lifetimeSeconds);
	}

	public void deletePortMapping(int internalPort) {
		try {
			// Deletion reuses the mapping request with the external port and lifetime both set to
			// 0, and it gets the shorter 1000 ms wait.
			mapPort(false, internalPort, 0, 0);
		} catch (PortUnreachableException e) {
			log.info(msg(" PortUnreachableException when deleting mapping - internalPort=" + internalPort + ", " + e));
		} catch (Exception e) {
			log.warning(msg(" Exception when deleting mapping - internalPort=" + internalPort + ", " + e));
		}
	}

	private PortMapping mapPort(boolean create, int internalPort, int externalPort, int lifetimeSeconds)
			throws PortUnreachableException, Exception {
		PortMapping mapping = null;
		byte opCode = 2;
		byte[] internal = Unsigned.toUnsignedShortArray(internalPort);
		byte[] external = Unsigned.toUnsignedShortArray(externalPort);
		byte[] lifetime = Unsigned.toUnsignedIntArray(lifetimeSeconds);
		byte[] request = new byte[12];
		request[0] = VERSION; // version
		request[1] = opCode; // opCode
		request[2] = 0; // reserved
		request[3] = 0; // reserved
		// internal port
		request[4] = internal[0];
		request[5] = internal[1];
		// external port
		request[6] = external[0];
		request[7] = external[1];
		// lifetime
		for (int i = 0; i < 4; ++i) {
			request[8 + i] = lifetime[i];
		}

		if (log.isLoggable(Level.FINER)) {
			log.finer(msg("mapPort(" + create + "): Attempting port mapping internalPort=" + internalPort
					+ ", externalPort=" + externalPort + ", lifetimeSeconds=" + lifetimeSeconds));
		}
		byte[] response = new byte[16];
		// A create waits up to 5000 ms and a delete up to 1000 ms; sendMsg turns these waits into
		// a number of receive attempts.
		boolean rcvd = sendMsg(request, response, create ? 5000 : 1000);
		if (!rcvd) {
			throw new IOException(msg("mapPort(" + create + "): No response from router! internalPort=" + internalPort
					+ ", externalPort=" + externalPort + ", lifetime=" + lifetimeSeconds));
		}
		int resultCode = Unsigned.fromUnsignedShort(response, 2);
		if (resultCode != ResultCode.SUCCESS) {
			log.info(msg("mapPort(" + create + "): resultCode ERROR! resultCode=" + resultCode));
		} else if (create) {
			short responseOpCode = Unsigned.fromUnsignedByte(response, 1);
			// A reply's opcode is the request opcode plus 128, so a mapping reply must carry 130.
			if (responseOpCode != (128 + opCode)) {
				log.info(msg("mapPort(" + create + "): responseOpCode ERROR! responseOpCode=" + responseOpCode));
			} else {
				// The mapping records the port and lifetime the router granted, read from offsets
				// 10 and 12, which may differ from those requested.
				int responseExternalPort = Unsigned.fromUnsignedShort(response, 10);
				int responseLifetime = (int)Unsigned.fromUnsignedInt(response, 12);
				mapping = new PortMapping(internalPort, responseExternalPort, responseLifetime);
				log.info(msg("mapPort(" + create + "): internalPort=" + internalPort + ", externalPort=" + externalPort
						+ ", lifetime=" + lifetimeSeconds + ", mapping=" + mapping));
			}
		}
		return mapping;
	}

	private boolean sendMsg(byte[] request, byte[] response, long wait) throws PortUnreachableException, Exception {
		boolean rcvd = false;
		DatagramPacket recPkt = new DatagramPacket(response, response.length);
		DatagramSocket ds = new DatagramSocket();
		try {
			ds.connect(routerAddr, DEVICE_PORT);
			ds.setSoTimeout(MSG_DELAY);
			// The request is sent only once, and the loop below just waits for the reply.
			ds.send(new DatagramPacket(request, request.length));
			int delay = MSG_DELAY;
			// The delay triples after each timeout. With a wait of 5000, receives run at delays of
			// 250, 750 and 2250, and 6750 ends the loop, giving three attempts. With a wait of
			// 1000, only 250 and 750 run. Each receive also blocks for up to 250 ms.
			while (!rcvd && delay < wait && delay < MAX_WAIT) {
				try {
					ds.receive(recPkt);
					rcvd = true;
				} catch (SocketTimeoutException ste) {
					ThreadUtils.delay(delay);
					delay += (delay * 2);
				}
			}
		} finally {
			ds.close();
		}
		if (rcvd) {
			// check the version
			short version = Unsigned.fromUnsignedByte(response, 0);
			// A reply whose version byte is anything other than 0 is treated as no reply.
			if (version != VERSION) {
				log.info(msg("sendMsg: Invalid protocol version=" + version));
				return false;
			}
		}
		return rcvd;
	}

	private String msg(String m) {
		return "NapPMP::" + m + ", routerAddr=" + routerAddr;
	}

	private interface OpCode {
		byte EXT_ADDR = 0;
		byte TCP_MAPPING = 2;
	}

	interface ResultCode {
		byte SUCCESS = 0;
		byte UNSUPPORTED_VER = 1;
		byte NOT_AUTHORIZIED = 2;
		byte NETWORK_FAILURE = 3;
		byte OUT_OF_RSRCS = 4;
		byte UNSUPPORTED_OP = 5;
	}
}
