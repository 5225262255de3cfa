/*
 * Hourly fail-safe that resets the authority address when the CPC has been unreachable for more
 * than six hours (21,600,000 ms).
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

/**
 * This {@link ISystemCheck} resets the authority address
 * after the client has not been connected to the CPC for more than some interval.
 * 
 */
public class CPCSafetyConnectCheck implements ISystemCheck {

	private static final Logger log = Logger.getLogger(CPCSafetyConnectCheck.class.getName());

	private static final long MAX_DISCONNECTED_FAIL_SAFE = 6 * 60 * 60 * 1000; // 6 hours

	private final CPService app;

	/**
	 * Start of the current null-CPC window; set at construction and moved to now on each reset, so
	 * a CPC that stays null triggers at most one reset per six hours.
	 */
	private long ts;

	public CPCSafetyConnectCheck(CPService app) {
		this.app = app;
		this.ts = System.currentTimeMillis();
	}

	@Override
	public long getDelay() {
		long delay = 60 * 60 * 1000L; // 1 hour
		return delay;
	}

	@Override
	public boolean performCheck() {
		boolean reset = false;

		RemotePeer cpc = app.getPeer().getCPC();
		if (cpc == null) {
			long now = System.currentTimeMillis();
			boolean expired = now - this.ts > MAX_DISCONNECTED_FAIL_SAFE;
			if (expired) {
				this.ts = now;
				log.warning("CPC Peer is NULL! Try resetting authority location! cpc=" + cpc);
				reset = true;
			}

		} else if (!cpc.isConnected()) {
			// No timestamp is kept in this branch, so a known but disconnected CPC is reset on
			// every hourly run while its last-connected duration stays over six hours.
			boolean expired = cpc.getLastConnectedDuration() > MAX_DISCONNECTED_FAIL_SAFE;
			if (expired) {
				log.warning("Connection to CPC has expired! Try resetting authority location! cpc=" + cpc);
				reset = true;
			}
		}

		if (reset) {
			this.app.getPeer().resetAuthorityAddress();
		}

		return true;
	}

}
