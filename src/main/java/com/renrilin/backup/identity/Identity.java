/*
 * Identifies a computer by a numeric guid and a display name.
 */
package com.renrilin.backup.identity;

/**
 * A computer as the backup knows it: a unique guid and a display name.
 */
public interface Identity
{
	public long getGuid();

	public String getName();
}
