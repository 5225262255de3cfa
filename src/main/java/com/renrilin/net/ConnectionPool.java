/*
 * Builds and fronts a Pool of Connection objects from a config map. init logs the config and
 * checks that the initial size, maximum size and timeout are each at least 1. It then creates one
 * connection by reflection and hands it to the Pool. After that, getConnection and
 * releaseConnection check connections out and in, and send wraps one checkout, exchange and
 * checkin. init must run first, because the pool field is null until it does.
 */
package com.renrilin.net;

import com.renrilin.utils.Pool;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class ConnectionPool {
	private static final Logger log = Logger.getLogger(ConnectionPool.class.getName());

	public static final String INIT_POOL_SIZE_KEY = "initialPoolSize";
	public static final String MAX_POOL_SIZE_KEY = "maxPoolSize";
	public static final String CONNECTION_CLASS = "connectionClass";
	public static final String CONNECTION_TIMEOUT_KEY = "connectionTimeout";

	private Pool pool;
	private Map config;
	private int timeout;
	private boolean initialized;

	public void init(Map config) {
		this.config = config;
		if (this.config == null) {
			throw new RuntimeException("ConnectionPool is MISSING CONFIG!");
		}
		log.info("Initialize connection pool.");
		String key, value;
		for (Iterator iter = this.config.keySet().iterator(); iter.hasNext();) {
			key = (String) iter.next();
			value = (String) config.get(key);
			log.config("connection.pool.config." + key + "=" + value);
		}
		// getConfigParam throws for an absent key and parseInt throws for a non-numeric value, so
		// bad config fails here before any connection is made.
		int initPoolSize = Integer.parseInt(getConfigParam(INIT_POOL_SIZE_KEY));
		int maxPoolSize = Integer.parseInt(getConfigParam(MAX_POOL_SIZE_KEY));

		timeout = Integer.parseInt(getConfigParam(CONNECTION_TIMEOUT_KEY));

		if (initPoolSize < 1 || maxPoolSize < 1 || timeout < 1) {
			throw new RuntimeException("Invalid param passed, config=" + config);
		}

		Connection seedConn = getNonPoolConnection();
		this.pool = new Pool(seedConn, initPoolSize, maxPoolSize);
		this.initialized = true;
	}

	/**
	 * Returns a connection not in the pool
	 * 
	 */
	public final Connection getNonPoolConnection() {
		try {
			String connectionName = getConfigParam(CONNECTION_CLASS);
			// The same config map goes to every connection, so it must also hold the host and port
			// keys that Connection.init parses.
			Connection c = (Connection) Class.forName(connectionName).newInstance();
			c.init(this.config);
			return c;
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged, and checked reflection errors such as a
			// missing class are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Connection getConnection() {
		return (Connection) this.pool.checkout(this.timeout);
	}

	public void releaseConnection(Connection connection) {
		this.pool.checkin(connection);
	}

	public void destroyConnection(Connection connection) {
		this.pool.retire();
		connection.close();
	}

	public void shutdown() {
	}

	public String send(String request) {
		String response;
		Connection c = getConnection();
		try {
			response = c.send(request);
		} finally {
			// Checkin happens in finally, so the connection goes back to the pool even when send
			// throws.
			releaseConnection(c);
		}
		return response;
	}
	
	public String getConfigParam(String param){
		if (this.config == null || !this.config.containsKey(param)) throw new RuntimeException("Missing required param="+param);
		return (String)config.get(param);
	}
	
	public boolean isInitialized(){
		return initialized;
	}

	public int getTimeout() {
		return timeout;
	}
	

}
