package com.renrilin.soap.session;

import com.renrilin.session.Session;
import com.renrilin.session.SessionManager;
import com.renrilin.soap.exceptions.ForbiddenException;

import java.util.logging.Logger;

/**
 * All soap services should have a {@linkplain SessionService} implementation.
 * This abstract service class provides much of the common logic involved with
 * session management. If the {@linkplain SessionService} implementation
 * requires any additional logic around these functions, it can override the
 * applicable method.
 */
public abstract class AbstractSessionService {
	private static final Logger log = Logger.getLogger(AbstractSessionService.class.getName());

	/**
	 * Service requests should call this method to check the validity of the
	 * session. If the session is NOT valid, a ForbiddenException is thrown. If
	 * the session IS valid, its expiration is reset and a Session object is
	 * returned. The Session can be used to then get other information.
	 */
	public Session validateSession(String sessionId) throws ForbiddenException {
		// isValid also pushes the session's expiry forward before it is fetched.
		SessionManager sm = SessionManager.getInstance();
		if (!sm.isValid(sessionId)) {
			log.warning("Session ID is not valid. Throwing ForbiddenException. id=" + sessionId);
			throw new ForbiddenException();
		}
		return sm.getSession(sessionId);
	}

	/**
	 * Pass through to the SessionManager to create a session.
	 */
	public Session createSession() {
		SessionManager sm = SessionManager.getInstance();
		// Sessions created here have no prefix, so their ids carry no prefix hash.
		return sm.createSession();
	}

	/**
	 * Pass through to the SessionManager to remove a session.
	 */
	public void removeSession(String sessionId) {
		SessionManager sm = SessionManager.getInstance();
		sm.removeSession(sessionId);
	}

}
