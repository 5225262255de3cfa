/*
 * Declares, on top of Identity, role queries, a settable resume time and manifest path, an
 * allotted amount that may cover all related identities, and parent lookup.
 */
package com.renrilin.backup.identity;

public interface IBackupIdentity extends Identity
{
	public boolean isCpc();

	public boolean isHosted();

	public boolean isTarget();

	public boolean isSource();

	public long getResumeTime();

	public void setResumeTime(long time);

	public String getManifestPath();

	public void setManifestPath(String manifestPath);

	public long getAllotted();

	public boolean isAllottedForAllRelated();

	public void setAllotted(long allotted, boolean forAllRelated);
	
	public Long getParentGuid();
	
	public boolean isChild();
}
