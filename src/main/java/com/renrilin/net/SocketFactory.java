/*
 * Holds one set of socket options and applies them, through init, to new or caller-supplied Socket
 * and ServerSocket objects. socket() and serverSocket() return unconnected, unbound instances that
 * are already configured, so buffer sizes and the other options are in place before any bind or
 * connect. Options are read when init runs, so a setter affects only sockets initialised after it.
 * getSocketDetail and main print a socket's current options for inspection.
 */
package com.renrilin.net;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Factory to help with the configuration of sockets and server sockets.
 */
public class SocketFactory {
	/**
	 * -1 leaves the OS send buffer size untouched; init(Socket) also skips this setting on Linux.
	 */
	private int socketSendBufferSize = -1;
	/**
	 * Same -1 rule. init(ServerSocket) applies it on every OS, while init(Socket) skips it on
	 * Linux.
	 */
	private int socketReceiveBufferSize = -1;
	private boolean reuseAddress = true;
	private boolean keepAlive = true;
	private boolean OOBInline = false;
	/**
	 * Linger time in seconds. -1 turns SO_LINGER off; 0 or more turns it on with that timeout.
	 */
	private int soLinger = -1;
	private int soTimeout = 0; // 0 is there is no timeout
	private boolean tcpNoDelay = false;
	/**
	 * NORMAL has type-of-service 0, which init never sends to the socket.
	 */
	private TrafficClass trafficClass = TrafficClass.NORMAL;

	public Socket socket() throws IOException {
		Socket s = new Socket();
		init(s);
		return s;
	}

	public ServerSocket serverSocket() throws IOException {
		// Returned unbound, so the receive buffer size set by init is in place before bind, which
		// Java requires for sizes above 64 KB.
		ServerSocket s = new ServerSocket();
		init(s);
		return s;
	}

	public void init(Socket socket) throws IOException {
		socket.setKeepAlive(keepAlive);
		socket.setOOBInline(OOBInline);
		if (socketReceiveBufferSize != -1 && !SystemProperties.isOs(Os.Linux))
			socket.setReceiveBufferSize(socketReceiveBufferSize);
		socket.setReuseAddress(reuseAddress);
		if (socketSendBufferSize != -1 && !SystemProperties.isOs(Os.Linux))
			socket.setSendBufferSize(socketSendBufferSize);
		// For example, soLinger 5 becomes setSoLinger(true, 5), and -1 becomes setSoLinger(false,
		// 0), which disables lingering.
		if (soLinger > -1)
			socket.setSoLinger(true, soLinger);
		else
			socket.setSoLinger(false, 0);
		// 0 means reads block without limit. A positive value makes a blocked read throw
		// SocketTimeoutException after that many milliseconds.
		socket.setSoTimeout(soTimeout);
		socket.setTcpNoDelay(tcpNoDelay);
		// Setting the traffic class is best effort; failures are ignored.
		int tc = trafficClass.typeOfService();
		// Only a nonzero type of service is set, and any exception from it is swallowed, so an
		// unsupported traffic class never stops init.
		if (tc > 0) {
			try {
				socket.setTrafficClass(tc);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only the receive buffer, address reuse and accept timeout apply here. Unlike init(Socket),
	 * this method sets the buffer size on Linux too.
	 */
	public void init(ServerSocket serverSocket) throws IOException {
		if (socketReceiveBufferSize != -1)
			serverSocket.setReceiveBufferSize(socketReceiveBufferSize);
		serverSocket.setReuseAddress(reuseAddress);
		serverSocket.setSoTimeout(soTimeout); // User specified
	}

	public synchronized boolean getKeepAlive() {
		return keepAlive;
	}

	public synchronized void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public synchronized boolean getOOBInline() {
		return OOBInline;
	}

	public synchronized void setOOBInline(boolean inline) {
		OOBInline = inline;
	}

	public synchronized boolean getReuseAddress() {
		return reuseAddress;
	}

	public synchronized void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public synchronized int getSocketReceiveBufferSize() {
		return socketReceiveBufferSize;
	}

	public synchronized void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
		this.socketReceiveBufferSize = socketReceiveBufferSize;
	}

	public synchronized int getSocketSendBufferSize() {
		return socketSendBufferSize;
	}

	public synchronized void setSocketSendBufferSize(int socketSendBufferSize) {
		this.socketSendBufferSize = socketSendBufferSize;
	}

	public synchronized int getSoLinger() {
		return soLinger;
	}

	/**
	 * Takes seconds, or -1 to have init disable lingering.
	 */
	public synchronized void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public synchronized int getSoTimeout() {
		return soTimeout;
	}

	public synchronized void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public synchronized boolean getTcpNoDelay() {
		return tcpNoDelay;
	}

	public synchronized void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public synchronized TrafficClass getTrafficClass() {
		return trafficClass;
	}

	/**
	 * Passing null makes the next init fail with a NullPointerException when it reads the type of
	 * service.
	 */
	public synchronized void setTrafficClass(TrafficClass trafficClass) {
		this.trafficClass = trafficClass;
	}

	/**
	 * Builds a multi-line report of the socket's options. Each getter that can throw, for instance
	 * on a closed socket, is wrapped so that its exception text takes the value's place and the
	 * rest of the report still prints. getLocalPort and getPort need no guard because they do not
	 * throw.
	 */
	public static String getSocketDetail(Socket s) {
		StringBuffer details = new StringBuffer();
		details.append("\n-------------------------------------------------------");
		details.append("\nSocket Details    : " + s);
		details.append("\n-------------------------------------------------------");
		details.append("\nlocalPort         : " + s.getLocalPort());
		details.append("\nport              : " + s.getPort());
		try {
			details.append("\nreceiveBufferSize : " + s.getReceiveBufferSize());
		} catch (Exception e) {
			details.append("\nreceiveBufferSize : " + e);
		}
		try {
			details.append("\nsendBufferSize    : " + s.getSendBufferSize());
		} catch (Exception e) {
			details.append("\nsendBufferSize    : " + e);
		}
		try {
			details.append("\nsoLinger          : " + s.getSoLinger());
		} catch (Exception e) {
			details.append("\nsoLinger          : " + e);
		}
		try {
			details.append("\nsoTimout          : " + s.getSoTimeout());
		} catch (Exception e) {
			details.append("\nsoTimout          : " + e);
		}
		try {
			details.append("\ntrafficClass      : " + s.getTrafficClass());
		} catch (Exception e) {
			details.append("\ntrafficClass      : " + e);
		}
		try {
			details.append("\ninetAddress       : " + s.getInetAddress());
		} catch (Exception e) {
			details.append("\ninetAddress       : " + e);
		}
		try {
			details.append("\nkeepAlive         : " + s.getKeepAlive());
		} catch (Exception e) {
			details.append("\nkeepAlive         : " + e);
		}
		try {
			details.append("\nlocalAddress      : " + s.getLocalAddress());
		} catch (Exception e) {
			details.append("\nlocalAddress      : " + e);
		}
		try {
			details.append("\nlocalSocketAddress: " + s.getLocalSocketAddress());
		} catch (Exception e) {
			details.append("\nlocalSocketAddress: " + e);
		}
		try {
			details.append("\nOOBInline         : " + s.getOOBInline());
		} catch (Exception e) {
			details.append("\nOOBInline         : " + e);
		}
		try {
			details.append("\nremotSocketAddress: " + s.getRemoteSocketAddress());
		} catch (Exception e) {
			details.append("\nremotSocketAddress:  " + e);
		}
		try {
			details.append("\nreuseAddress      : " + s.getReuseAddress());
		} catch (Exception e) {
			details.append("\nreuseAddress      :  " + e);
		}
		try {
			details.append("\nTcpNoDelay        : " + s.getTcpNoDelay());
		} catch (Exception e) {
			details.append("\nTcpNoDelay        :  " + e);
		}
		return details.toString();
	}

	/**
	 * Prints details of ten fresh, unconnected sockets; such a socket reports localPort -1 and
	 * port 0.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 10; i++) {
			try {
				Socket s = new Socket();
				System.out.println("+++" + getSocketDetail(s));
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
