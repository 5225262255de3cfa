package com.renrilin.net;

import com.renrilin.lang.ThreadUtils;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

public class ConnectivityTester {
	private static final Logger log = Logger.getLogger(ConnectivityTester.class.getName());

	/**
	 * Returns result of testing network connectivity. Testing includes negotiating and establishing a connection, but
	 * what it doesn't do is communicate by sending and really app level messages. If address cannot be resolved (i.e.
	 * domain name cannot be resolved or bad IP addr otherwise), retry will have no effect.
	 * 
	 * 
	 * @param address -
	 *            IP addr or domain name
	 * @param port -
	 *            port to connect to
	 * @param connectTimeout -
	 *            time to complete socket connect
	 * @param retryDuration -
	 *            upper bound on period to attempt successful connection given a connection failure
	 * @return object
	 */
	public static ConnectivityTestResult isReachable(String address, int port, int connectTimeout, long retryDuration) {
		log.info("Connectivity testing " + address + ", port=" + port + ", connectTimeout(ms)=" + connectTimeout
				+ ", retryDuration(ms)=" + retryDuration);
		ConnectivityTestResult result = new ConnectivityTestResult();
		long start = System.currentTimeMillis(), duration = 0; // duration for which connect attempts are made
		Socket s;
		// An unresolved name or an exception that cannot be retried ends the test at once.
		// Socket-level failures repeat until retryDuration has passed since start.
		try {
			do {
				s = new Socket();
				try {
					result.socketAddress = getSocketAddress(address, port, connectTimeout);
					// A null address means resolution did not finish within connectTimeout. The
					// result is then returned as unreachable, with no retry and no exception.
					if (result.socketAddress != null) {
						s.connect(result.socketAddress, connectTimeout);
						boolean connected = s.isConnected();
						result.reachable = connected;
					}
					// all done, return
					result.duration = System.currentTimeMillis() - start;
					log.info("Connectivity test done. " + address + ", " + result);
					return result;
				} catch (Exception e) {
					// With retryDuration 0 or less, the first failure is recorded in
					// result.exception and no retry is made.
					if (retryDuration > 0) { // retry only if its greater than 0
						// keep retrying only for bind, socket timeout or other socket errors
						if (e instanceof BindException) { // no more ports
							// Without this pause, a loop could spin through attempts while no
							// local port can be bound.
							ThreadUtils.delay(connectTimeout);
						} else if (e instanceof SocketTimeoutException) {
							// ok retry immediately
						} else if (e instanceof SocketException) {
							// ConnectException, which covers a refused connection, lands here.
							// With connectTimeout 1000 and retryDuration 2000, this allows about
							// two attempts.
							ThreadUtils.delay(connectTimeout); // slow down again in case there's an error
						} else {
							throw e;
						}
						// if we get this far, we must retry
					} else {
						throw e;
					}
				} finally {
					// The socket is closed on every path, including a successful return.
					shutdownSocket(s);
				}
			} while (retryDuration > 0 && (duration = System.currentTimeMillis() - start) < retryDuration);

		} catch (Exception e) {
			result.exception = e;
		}
		log.info("Failed to connect after duration=" + duration + ", retryDuration=" + retryDuration + ", address="
				+ address + ", connectTimeout=" + connectTimeout + ", e=" + result.exception);
		result.duration = duration;
		return result;
	}

	private static void shutdownSocket(Socket s) {
		try {
			s.shutdownOutput();
		} catch (Exception e) {
		}
		try {
			s.shutdownInput();
		} catch (Exception e) {
		}
		try {
			s.close();
		} catch (Exception e) {
		}
	}

	/**
	 * We don't know how long it will take to resolve the address. If the address can't be resolved then the retries in
	 * ConnectivityTester.isReachable() are useless, hence we need to resolve ourselves.
	 * 
	 * @return null or the resolved address
	 */
	private static InetSocketAddress getSocketAddress(String address, int port, int timeout) {
		final String addr = address;
		final int p = port;
		final InetSocketAddress[] socketAddress = new InetSocketAddress[1];
		// Name lookup runs on its own thread so that a slow lookup cannot exceed the caller's
		// timeout.
		Thread resolver = new Thread() {
			public void run() {
				super.run();
				socketAddress[0] = new InetSocketAddress(addr, p);
				synchronized (socketAddress) {
					socketAddress.notify();
				}
			}
		};
		// A daemon thread keeps a hung lookup from holding the JVM open.
		resolver.setDaemon(true);
		resolver.start();

		synchronized (socketAddress) {
			// Checking under the lock before waiting means a notify sent before this point is not
			// missed.
			if (socketAddress[0] == null) {
				try {
					// A timeout of 0 makes this wait with no time limit.
					socketAddress.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return socketAddress[0];
	}

	public static class ConnectivityTestResult {

		private InetSocketAddress socketAddress;
		private boolean reachable;
		private long duration;
		private Exception exception;

		public ConnectivityTestResult() {
		}

		public ConnectivityTestResult(boolean reachable) {
			this.reachable = reachable;
		}

		/**
		 * @return Returns the socketAddress.
		 */
		public InetSocketAddress getSocketAddress() {
			return socketAddress;
		}

		/**
		 * @param socketAddress
		 *            The socketAddress to set.
		 */
		public void setSocketAddress(InetSocketAddress socketAddress) {
			this.socketAddress = socketAddress;
		}

		/**
		 * @return Returns the reachable.
		 */
		public boolean isReachable() {
			return reachable;
		}

		/**
		 * @return Returns the duration.
		 */
		public long getDuration() {
			return duration;
		}

		/**
		 * Exception that occured during testing
		 * 
		 * @return may be null
		 */
		public Exception getException() {
			return exception;
		}

		public String toString() {
			return (socketAddress != null ? socketAddress : "") + " " + reachable + " in " + duration + " ms"
					+ (exception != null ? ", ERROR: " + exception : "");
		}
	}

	public static void main(String[] args) {
		String addr = "testhost.example";
		int port = 7142;
		ConnectivityTestResult result = isReachable(addr, port, 1000, 2000L);
		System.out.println(addr + ": " + result);
	}
	
}
