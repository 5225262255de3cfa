/*
 * Decides whether a backup source still has room and records the result on the source as
 * OutOfSpaceStats. Hosted destinations ask the backup manager for quota at most every 15 minutes.
 * Other destinations refresh manifest usage and disk space at most every 5 minutes, then compare
 * free space against a minimum and usage against an allotment. Near or past that allotment, a
 * reduction job may be queued, throttled to one per day and only when no reduction is already
 * active. lastReset drives the refresh interval for both paths.
 */
package com.renrilin.backup.manifest;

import static java.util.logging.Level.WARNING;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.OutOfSpaceStats.OutOfSpaceReason;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.os.DiskSpace;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class CapacityManager {

	private static final Logger log = Logger.getLogger(CapacityManager.class.getName());

	/**
	 * 86,400,000 ms; compared against lastEnqueued under the instance lock.
	 */
	private static final long ENQUEUE_DELAY = 24 * 60 * 60 * 1000; // Enqueue at most once per day
	
	private final BackupSource source;
	
	private boolean hostedDestination;
	
	/**
	 * -1 means no allotment, which disables the capacity comparison.
	 */
	private long allotted = -1;

	/**
	 * Chooses whether usage is the size of all related manifests or only this source's manifest.
	 */
	private boolean allottedForAllRelated = true;

	private long lastReset;

	/**
	 * -1 when usage is unknown, for example after an IOException, which also skips the allotment
	 * check.
	 */
	private long usage = -1;

	private long lastEnqueued;
	
	
	public CapacityManager(BackupSource source, boolean hostedDestination) {
		this.source = source;
		this.hostedDestination = hostedDestination;
	}

	public long getAllottedCapacity() {
		return allotted;
	}

	public void setAllottedCapacity(long newAllotted, boolean allRelated) {
		// Hosted destinations ignore allotment changes entirely.
		if(!hostedDestination) {
			/**
			 * Enforce a minimum allotment of 1GB
			 */
			if(newAllotted != -1 && newAllotted < 1024 * 1024 * 1024) {
				newAllotted = 1024 * 1024 * 1024;
			}
			
			long old = allotted;
			this.allotted = newAllotted;
			allottedForAllRelated = allRelated;
			// A recheck with reset runs only when the value actually changed. Example: setting 500
			// MB stores 1,073,741,824 bytes.
			if(newAllotted != old) {
				checkCapacity(true);
			}
		}
	}

	public boolean hasSpace() {
		// Uses reset false, so the cached state may be returned until the next interval.
		return checkCapacity(false) == null;
	}

	public void checkCapacity() {
		checkCapacity(true);
	}
	
	public OutOfSpaceStats checkCapacity(boolean reset) {
		if(hostedDestination) {
			return checkHostedCapacity(reset);
		} else {
			return checkClientCapacity(reset);
		}
	}

	private OutOfSpaceStats checkHostedCapacity(boolean reset) {
		assert hostedDestination;
		
		// Only check if asked or it's been at least 15 minutes
		long now = System.currentTimeMillis();
		// Between refreshes, this returns whatever outOfSpace the source's stats already hold.
		if(reset || now - lastReset >= 15 * 60000) {
			lastReset = now;
			
			boolean hasCapacity = source.getBackupManager().hasCapacity(source.getSourceId());
			
			if(hasCapacity) {
				source.setOutOfSpace(null);
				
			} else {
				log.info(msg("Hosted destination determined out of space (i.e. quota reached)."));
				OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceReason.QUOTA_REACHED);
				source.setOutOfSpace(oos);
			}
		}
		
		BackupStats stats = source.getStats();
		OutOfSpaceStats oos = stats.getOutOfSpace();
		return oos;
	}

	private OutOfSpaceStats checkClientCapacity(boolean reset) {
		assert !hostedDestination;
		
		BackupStats stats = source.getStats();

		long now = System.currentTimeMillis();

		// Refreshes usage and disk space when forced or when more than 5 minutes have passed.
		if(reset || (now - lastReset) > 5 * 60 * 1000) {
			lastReset = now;
			setCurrentUsage();
			setSpace(stats);
		}
		
		if(stats.isOutOfSpace()) {
			// Out of space while compacting blocks
			ArchiveMaintenanceStats archiveMaintenanceStats = source.getArchiveMaintenanceStats();
			if (
				archiveMaintenanceStats != null
				&& archiveMaintenanceStats.getReduceState() == ReduceState.STEP_4_COMPACT_BLOCKS
			) {
				// This result is returned without being stored on the source.
				return new OutOfSpaceStats(OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
			}
		}
		
		
		OutOfSpaceStats oos = null;

		try {
			// Without reset, an existing out-of-space state is kept as is. A reset re-evaluates it
			// and may clear it.
			if(stats.isOutOfSpace() && !reset) {
				oos = stats.getOutOfSpace();
				
				log.info(msg("Already out of space, skipping..."));

			} else {
				/**
				 * Check free space..
				 */
				long estFreeSpace = stats.getEstimatedFreeSpace();
				long minFreeSpace = stats.getMinimumFreeSpace();

				// -1 means free space is unknown, so the test is skipped. The space is re-read
				// once so that a stale value cannot by itself declare the destination full.
				if(estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
					/**
					 * Refresh the free space before deciding we are full
					 */
					setSpace(stats);
					
					estFreeSpace = stats.getEstimatedFreeSpace();

					/**
					 * OK, a real reason to think we are out of space,
					 */
					if(estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
						log.warning(msg("Estimated free space is less than the minimum allowed...indicating full! - estFreeSpace=" + estFreeSpace + ", minFreeSpace=" + minFreeSpace));

						oos = new OutOfSpaceStats(OutOfSpaceReason.FREE_SPACE_LIMIT_REACHED);
						enqueueForReduction(oos.getReason());
					}
				}

				if(oos == null && (allotted > -1) && (usage > -1)) {
					/**
					 * Not out of free space, see if we are at allotted capacity...
					 */
					long bytesUsed = usage + (stats.isBackingUp() ? stats.getSessionActualBytesSent() : 0);

					if(bytesUsed >= allotted) {
						log.warning(msg("Allotted capacity reached...indicating full! - bytesUsed=" + bytesUsed + ", allotted=" + allotted));

						oos = new OutOfSpaceStats(OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
						oos.setAllotted(allotted);

						reduceIfNecessary(bytesUsed);

					} else if(bytesUsed >= 0.98 * allotted) {
						reduceIfNecessary(bytesUsed);
					}
				}
			
				// Stores the result, which may be null, so a recovered destination is cleared. An
				// IOException skips this store.
				source.setOutOfSpace(oos);
			}
		} catch (IOException e) {
			log.log(WARNING, msg("Exception checking capacity" + e), e);
		}

		return oos;
	}

	public long getEstimatedFreeSpace() {
		BackupStats stats = source.getStats();
		
		setSpace(stats);
		
		long estimatedFreeSpace = stats.getEstimatedFreeSpace();
		
		return estimatedFreeSpace;
	}
	
	
	/**
	 * Any failure is logged and leaves the stats unchanged.
	 */
	private void setSpace(BackupStats stats) {
		try {
			
			DiskSpace ds = DiskSpace.getDiskSpace(new File(source.getManifestMgr().getManifestPath()));
			stats.setEstimatedFreeSpace(ds.getFreeSpace());

			long minFreeSpace = -1;
			long totalSpace = ds.getTotalSpace();
			if(totalSpace > -1) {

				/**
				 * The smaller of 1% of total space or 1GB
				 */
				minFreeSpace = Math.min((long)(totalSpace * .01), 1024 * 1024 * 1024);
			}
			stats.setMinimumFreeSpace(minFreeSpace);
			
		} catch(Exception e) {
			log.log(WARNING, msg("Exception getting/setting free space! " + e), e);
		}
		
	}

	private void setCurrentUsage() {
		try {
			usage = getCurrentUsage();

		} catch (IOException e) {
			log.log(WARNING, "Exception setting current usage " + e + ", " + this, e);
			usage = -1;
		}
	}

	private long getCurrentUsage() throws IOException {
		if(allottedForAllRelated) {
			return source.getSizeOfAllRelatedManifests();
		} else {
			return source.getManifestMgr().getManifestSize();
		}
	}

	/**
	 * The parameter shadows the usage field and includes session bytes.
	 */
	private void reduceIfNecessary(long usage) throws IOException {
		/**
		 * Hosted destination don't reduce anything
		 */
		if(!source.getBackupManager().isHostedDestination()) {
			ManifestManager mm = source.getManifestMgr();
			
			/**
			 * Check to see if we are close to allocated capacity
			 */
			if(allotted > -1 && usage >= 0.98 * allotted) {

				/**
				 * Only reduce if it's currently OFF state
				 */
				ReduceState reduceState = mm.getProperties().getReduceState();
				if(reduceState == ReduceState.OFF) {
					/**
					 * Open the manifest to read the total backup length
					 */
					Manifest manifest = mm.openManifest();
					if(manifest != null) {
						try {
							
							/**
							 * Estimate the size after reduction: the current usage minus this
							 * manifest's size plus the total backup length of its block archive
							 */
							long backupSize = manifest.getBlockArchive().getTotalBackupLength();
							long thisManifestSize = mm.getManifestSize();
							// Example: usage 9.9 GiB, manifest 2 GiB and backup length 1.5 GiB
							// give 9.4 GiB, which is below 9.8 GiB on a 10 GiB allotment, so
							// nothing is enqueued.
							long sizeAfterReduction = usage - thisManifestSize + backupSize;

							if(sizeAfterReduction >= 0.98 * allotted) {
								enqueueForReduction(OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
							}

						} finally {
							// Closes the manifest even if reading its sizes throws.
							mm.closeManifest(manifest);
						}
					} else {
						log.warning(msg("Unabled to open the Manifest, skipping reduceIfNecessary"));
					}
				}
			}
		} else {
			log.fine(msg("Hosted destinations do not reduce based on capacity"));
		}
	}

	private void enqueueForReduction(OutOfSpaceReason reason) throws IOException {
		/**
		 * Only schedule this task if at least 1 day has elapsed
		 */
		boolean okToEnqueue = false;
		// The daily slot is claimed before the reduce state is read, so a call that finds a
		// reduction in progress still uses up that day.
		synchronized (this) {
			
			long now = System.currentTimeMillis();
			if(now - lastEnqueued > ENQUEUE_DELAY) {
				okToEnqueue = true;
				lastEnqueued = now;
			}
		}
			
		if(okToEnqueue) {
			/**
			 * Only enqueue if no reduction is already in progress
			 */
			BackupArchiveProperties props = source.getManifestMgr().getProperties();
			ReduceState reduceState = props.getReduceState();
			if(reduceState == ReduceState.OFF) {
				
				log.info(msg("Enqueuing for reduction. " + reason));

				/**
				 * Schedule a reduction
				 */
				props.setReduceState(ReduceState.QUEUED).store();

				/**
				 * Tell the source it needs maintenance
				 */
				source.setLastShouldRunMaintenanceTimestamp(0);
				
				source.enqueueReduceJob(true);
			}
		}
	}

	private final String msg(String msg) {
		return "CM:: " + msg + "; " + this;
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("CapacityManager[").append(source.getIdPair());
		b.append(", hostedDestination = ").append(hostedDestination);
		b.append(", allotted = ").append(allotted);
		b.append(", allottedForAllRelated = ").append(allottedForAllRelated);
		b.append(", lastReset = ").append(lastReset);
		b.append("]");
		return b.toString();
	}

}
