/*
 * Base for pooled connections that send a request string and return a response. init reads the
 * host, port and timeout from the shared config map. The final send method stamps the activity
 * time and logs both directions at FINEST around the subclass's doSend.
 */
package com.renrilin.net;

import com.renrilin.utils.Pool;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Connection implements Pool.Poolable {
	private static final Logger log = Logger.getLogger(Connection.class.getName());
	
	public final String CONNECTION_TIMEOUT_KEY = "connectionTimeout";

	public static final String HOST_KEY = "host";
	public static final String PORT_KEY = "port";

	protected int timeout, port;
	protected String host;
	protected long lastActivity = System.currentTimeMillis();

	public void init(Map config) {
		// Config values must be strings, and a missing timeout or port key makes Integer.parseInt
		// throw NumberFormatException.
		timeout = Integer.parseInt((String) config.get(CONNECTION_TIMEOUT_KEY));
		port = Integer.parseInt((String) config.get(PORT_KEY));
		host = (String) config.get(HOST_KEY);
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public final String send(String request) {
		// The time is stamped before doSend, so lastActivity marks the start of the latest
		// exchange even if doSend throws.
		lastActivity = System.currentTimeMillis();
		if (log.isLoggable(Level.FINEST)) {
			log.finest("SENT by " + getClass().getName() + "\n" + request);
		}
		String response = doSend(request);
		if (log.isLoggable(Level.FINEST)) {
			log.finest("RECEIVED by " + getClass().getName() + "\n" + response);
		}
		return response;
	}

	protected abstract String doSend(String request);

	public abstract void close();

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

}
