/*
 * Abstract unit of background work: subclasses supply the work, a validity check, a priority and
 * an id, and the queue stamps the enqueue time.
 */
package com.renrilin.queue;

public abstract class ABackgroundWork {
	private long enqueueTimestamp;

	public long getEnqueueTimestamp() {
		return this.enqueueTimestamp;
	}

	public void setEnqueueTimestamp(final long enqueueTimestamp) {
		this.enqueueTimestamp = enqueueTimestamp;
	}

	public abstract void performWork();
	public abstract boolean isValid();
	/**
	 * Higher values are taken first; among equal priorities, the earlier enqueue timestamp goes
	 * first.
	 */
	public abstract int getPriority();
	public abstract String getId();
}
