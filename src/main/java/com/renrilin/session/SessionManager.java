package com.renrilin.session;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SessionManager provides a central location for creating, maintaining,
 * and cleaning up sessions. It is up to an external service to create a new
 * session and provide those credentials to the client. The SessionManager only
 * concerns itself with the validity of the session based on a configurable
 * timeout.
 */
public class SessionManager {
	private static Logger log = Logger.getLogger(SessionManager.class.getName());
	// Source of the unpredictable part of session ids
	private static final SecureRandom secureRandom = new SecureRandom();
	// Singleton
	private static final SessionManager self = new SessionManager();
	// Sessions will be stored in a hash map.
	private final HashMap sessionMap = new HashMap();
	// Thread that runs at given intervals that will clean up expired sessions
	// from the store.
	private Timer timer = null;
	// Default to 10 minutes
	private long sessionTimeout = 600000;
	// Default to 1 minute
	private long sessionMonitorDelay = 60000;

	/**
	 * Every instance starts its own cleanup timer, including the singleton at class load.
	 */
	public SessionManager() {
		startSessionMonitor();
	}

	public static SessionManager getInstance() {
		return self;
	}

	// Time is in milliseconds
	// Default timeout is 10 minutes
	public void setTimeout(long timeout) {
		this.sessionTimeout = timeout;
	}

	// Time is in milliseconds
	// Default monitor delay is 1 minute
	public void setDelay(long delay) {
		this.sessionMonitorDelay = delay;
		// Restart the thread using the new delay interval
		stopSessionMonitor();
		startSessionMonitor();
	}

	public boolean isValid(String sessionId) {
		boolean valid = false;
		synchronized (sessionMap) {
			valid = sessionMap.containsKey(sessionId);
			// If it's valid, reset the expiration time
			if (valid) {
				Session s = (Session) sessionMap.get(sessionId);
				// Expiry slides: each successful check sets it to now plus the current timeout.
				s.setExpiresTimestamp(new Timestamp(System.currentTimeMillis() + sessionTimeout));
			} else {
				log.warning("Provided sessionId is INVALID. id=" + sessionId);
				log.warning("Current session count=" + sessionMap.size());
			}
		}
		return valid;
	}

	public Session getSession(String sessionId) {
		Session session = null;
		synchronized (sessionMap) {
			session = (Session) sessionMap.get(sessionId);
		}
		return session;
	}

	public Session createSession(String prefix) {
		String prefixHashCode = "";
		if (prefix != null) {
			prefixHashCode = String.valueOf(prefix.hashCode());
		}
		long now = System.currentTimeMillis();
		// The id joins "ws", the prefix hash, the creation time in millis and a base-36 random
		// number. Masking with Long.MAX_VALUE clears the sign bit, so the random part never
		// contains '-'. The prefix hash itself can be negative.
		String sessionId = "ws" + prefixHashCode + now + Long.toString(secureRandom.nextLong() & Long.MAX_VALUE, 36);
		Session session = new Session(sessionId, now, now + sessionTimeout);
		synchronized (sessionMap) {
			sessionMap.put(sessionId, session);
		}
		log.fine("New session created");
		return session;
	}

	public Session createSession() {
		return createSession(null);
	}

	public void removeSession(String sessionId) {
		synchronized (sessionMap) {
			sessionMap.remove(sessionId);
		}
	}

	public void stopSessionMonitor() {
		timer.cancel();
	}

	public void startSessionMonitor() {
		// A daemon timer, so it never keeps the JVM alive. The first run comes one delay after
		// start.
		timer = new Timer(true);
		timer.schedule(new SessionMonitor(), sessionMonitorDelay, sessionMonitorDelay);
	}

	class SessionMonitor extends TimerTask {
		public void run() {
			try {
				long nowInMillis = System.currentTimeMillis();
				Timestamp now = new Timestamp(nowInMillis);
				synchronized (sessionMap) {
					// A timeout of zero or less disables removal entirely.
					if (!sessionMap.isEmpty() && sessionTimeout > 0) {
						// Use an iterator so we can remove stuff while
						// traversing the collection
						Set sessionKeys = sessionMap.keySet();
						Iterator i = sessionKeys.iterator();
						while (i.hasNext()) {
							String sessionId = (String) i.next();
							Session session = (Session) sessionMap.get(sessionId);
							if (session.getExpiresTimestamp().before(now)) {
								log.fine("Monitor removing sessionId=" + session.getId());
								i.remove();
							}
						}
					}
				}
			} catch (Exception e) {
				// Catching here keeps the Timer thread alive. An exception escaping run() would
				// cancel all later cleanups.
				log.log(Level.WARNING, "Unhandled Exception cleaning up sessions", e);
			}
		}
	}
}
