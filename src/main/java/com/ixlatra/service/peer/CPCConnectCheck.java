/*
 * Reconnects to the CPC while the service is not authenticated, running every minute. While
 * unauthenticated and connected, a CPC link idle for more than two minutes (120,000 ms) is dropped
 * and the lastAction stopwatch restarts. While disconnected, a new connect is tried only once more
 * than two hours (7,200,000 ms) have passed since lastAction was last reset, either by a connected
 * pass or by connected().
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

/**
 * This {@link ISystemCheck} attempts to reconnect to the CPC if the account
 * ever becomes logged out.
 * 
 */
public class CPCConnectCheck implements ISystemCheck {

	private static final Logger log = Logger.getLogger(CPCConnectCheck.class.getName());

	private static final long MAX_CONNECTED = 2 * 60 * 1000; // 2 minutes

	private static final long MAX_DISCONNECTED = 2 * 60 * 60 * 1000; // 2 hours

	private final CPService app;

	/**
	 * Restarted on every connected pass and by connected(); its elapsed time measures how long the
	 * CPC has been absent.
	 */
	private final Stopwatch lastAction = new Stopwatch();

	public CPCConnectCheck(CPService app) {
		this.app = app;
	}

	@Override
	public long getDelay() {
		return 60 * 1000; // 1 min
	}

	@Override
	public boolean performCheck() {
		boolean auth = app.getModel().isAuthenticated();
		if (auth) {
			return true;
		}

		RemotePeer cpc = app.getPeer().getCPC();
		if (cpc != null && cpc.isConnected()) {
			// Connected
			if (cpc.getInactivity() > MAX_CONNECTED) {
				log.info("Disconnect from CPC after " + Formatter.getDurationString(this.lastAction.getElapsed()));
				app.getPeer().disconnectAndRemoveCPC();
			}
			lastAction.reset();
		} else {
			long elapsed = lastAction.getElapsed();
			if (elapsed > MAX_DISCONNECTED) {
				log.info("Connect to CPC after " + Formatter.getDurationString(this.lastAction.getElapsed()));
				app.getPeer().connectCPC(true);
			}
		}

		return true;
	}

	public void connected() {
		this.lastAction.reset();
	}

}
