package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

/**
 * CPCLogCopyMessage carries one part of the data of a log copy.
 * 
 * @see CPCLogCopyDoneMessage
 */
public class CPCLogCopyMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage {

	private static final long serialVersionUID = 8400390713008225061L;

	/** the timestamp of the log to be copied */
	private long logTimestamp;

	/** the data transferred over the network */
	private byte[] data;

	/** data.length does not necessarily imply the limit of the data array; use this variable when read the data */
	private int limit;

	public CPCLogCopyMessage() {
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later writes to that buffer show up in this
	 * message.
	 */
	public CPCLogCopyMessage(long logTimestamp, byte[] data, int limit) {
		this.logTimestamp = logTimestamp;
		this.data = data;
		this.limit = limit;
	}

	@Override
	public void fromObject(Object o) {
		// Shares data with the source message. Readers use only the first limit bytes.
		CPCLogCopyMessage msg = (CPCLogCopyMessage) o;
		this.logTimestamp = msg.logTimestamp;
		this.data = msg.data;
		this.limit = msg.limit;
	}

	public long getLogTimestamp() {
		return logTimestamp;
	}

	public byte[] getData() {
		return data;
	}

	public int getLimit() {
		return limit;
	}

	public long getRemoteId() {
		// Matches serialVersionUID.
		return 8400390713008225061L;
	}

}
