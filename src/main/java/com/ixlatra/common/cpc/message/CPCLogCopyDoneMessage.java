/*
 * Secure peer request carrying a log timestamp and a name; fromObject copies both fields from
 * another instance of this class.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

/**
 * CPCLogCopyDoneMessage marks the end of a log copy that was sent as CPCLogCopyMessages.
 */
public class CPCLogCopyDoneMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage {

	private static final long serialVersionUID = -299693391553431809L;

	private long logTimestamp;
	private String name;

	public CPCLogCopyDoneMessage() {
	}

	public CPCLogCopyDoneMessage(long logTimestamp, String name) {
		this.logTimestamp = logTimestamp;
		this.name = name;
	}

	@Override
	public void fromObject(Object o) {
		// Unchecked cast; any other type throws ClassCastException.
		CPCLogCopyDoneMessage msg = (CPCLogCopyDoneMessage) o;
		this.logTimestamp = msg.logTimestamp;
		this.name = msg.name;
	}

	public long getLogTimestamp() {
		return logTimestamp;
	}

	public String getName() {
		return name;
	}

	public long getRemoteId() {
		// Same value as serialVersionUID.
		return -299693391553431809L;
	}

}
