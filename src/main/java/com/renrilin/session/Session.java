package com.renrilin.session;

import java.sql.Timestamp;

/**
 * A web service session kept by the SessionManager: an id, when it was created and when it
 * expires.
 */
public class Session {

	private final String id;
	private final Timestamp createdTimestamp;
	private Timestamp expiresTimestamp;

	public Session(String id, long createdMillis, long expiresMillis) {
		this.id = id;
		this.createdTimestamp = new Timestamp(createdMillis);
		this.expiresTimestamp = new Timestamp(expiresMillis);
	}

	public String getId() {
		return this.id;
	}

	public synchronized Timestamp getExpiresTimestamp() {
		return this.expiresTimestamp;
	}

	public synchronized void setExpiresTimestamp(Timestamp expiresTimestamp) {
		this.expiresTimestamp = expiresTimestamp;
	}

	@Override
	public String toString() {
		return "Session[id=" + this.id + ", created=" + this.createdTimestamp + ", expires=" + getExpiresTimestamp() + "]";
	}
}
