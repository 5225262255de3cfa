/*
 * Serializable record of why storage ran out, as one of a fixed set of reasons, plus an allotted
 * amount that stays 0 until set.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;

public class OutOfSpaceStats implements Serializable {

	private static final long serialVersionUID = -8914870660246264227L;

	/**
	 * 60 * 60 * 1000 ms is one hour; the server delay below is half of that, 30 minutes.
	 */
	public final static long RECHECK_DELAY_CLIENT = 60 * 60 * 1000L;
	public final static long RECHECK_DELAY_SERVER = 30 * 60 * 1000L;

	public enum OutOfSpaceReason {
		FREE_SPACE_LIMIT_REACHED,
		ALLOTTED_CAPACITY_REACHED,
		QUOTA_REACHED,
		INSUFFICIENT_COMPACT_SPACE,
		DATA_FILE_TOO_LARGE,
	}

	private final OutOfSpaceReason reason;
	/**
	 * Unlike reason, this is not final and can be set after construction.
	 */
	private long allotted;

	public OutOfSpaceStats(OutOfSpaceReason reason) {
		this.reason = reason;
	}

	public OutOfSpaceReason getReason() {
		return reason;
	}

	public long getAllotted() {
		return allotted;
	}

	public void setAllotted(long allotted) {
		this.allotted = allotted;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("OutOfSpaceStats[");
		buffer.append("reason = ").append(reason);
		buffer.append(", allotted = ").append(allotted);
		buffer.append("]");
		return buffer.toString();
	}
}
