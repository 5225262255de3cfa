/*
 * Tracks read and write counts for one I/O channel, each in its own Counter built with a 1000 ms
 * interval and 10 samples, along with the wall-clock time of the latest read and write. The read
 * and write rate limits start at 0 and are plain settable values here.
 */
package com.renrilin.net;

import com.renrilin.utils.Counter;

public class IOCounter {
	private static final long RATE_INTERVAL = 1000;
	private static final int NUM_FOR_AVERAGE = 10;

	private final Counter readCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
	private final Counter writeCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
	private long writeRateLimit = 0;
	private long readRateLimit = 0;
	private long lastWriteTime = 0;
	private long lastReadTime = 0;

	public long getLastReadTime() {
		return lastReadTime;
	}

	public long getLastWriteTime() {
		return lastWriteTime;
	}

	public long getReadRateLimit() {
		return readRateLimit;
	}

	public void setReadRateLimit(long readRateLimit) {
		this.readRateLimit = readRateLimit;
	}

	public long getWriteRateLimit() {
		return writeRateLimit;
	}

	public void setWriteRateLimit(long writeRateLimit) {
		this.writeRateLimit = writeRateLimit;
	}

	public Counter getReadCounter() {
		return readCounter;
	}

	public Counter getWriteCounter() {
		return writeCounter;
	}

	public void addRead(long num) {
		// The timestamp is the time of the call in milliseconds, taken just before the amount is
		// added to the read counter.
		lastReadTime = System.currentTimeMillis();
		readCounter.add(num);
	}

	public void addWrite(long num) {
		lastWriteTime = System.currentTimeMillis();
		writeCounter.add(num);
	}

	public String getTotalStats() {
		// Formats as "total:", then the read counter's current count, a colon, and the write
		// counter's current count.
		return "total:" + readCounter.currentCount() + ":" + writeCounter.currentCount();
	}

	public String toString() {
		return getTotalStats();
	}
}
