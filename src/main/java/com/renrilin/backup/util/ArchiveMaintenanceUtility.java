/*
 * Command-line tool that runs archive maintenance once on one computer archive directory.
 * maintainArchive checks the directory and opens a ManifestManager for it. It then drives an
 * ArchiveMaintenanceJob through the nested Resource adapter, which answers the job's queries with
 * fixed values and turns its callbacks into log lines. Reduction is enabled only when the manager
 * supplies both a path set and a retention policy. The reduce state is queued before the job runs,
 * and any failure ends as a log entry, not an exception to the caller.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Format42;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ArchiveMaintenanceUtility {
	private static final Logger log = Logger.getLogger(ArchiveMaintenanceUtility.class.getName());

	/**
	 * The directory must exist, and its name must be eight or more digits because it is parsed as
	 * the guid: "12345678" passes, while "backup" or "1234" returns after logging.
	 */
	public void maintainArchive(File computerDir, boolean isBackupTarget) {
		if (!computerDir.isDirectory()) {
			log.warning("Not a directory! " + computerDir);
			return;
		}
		final Stopwatch st = new Stopwatch();
		log.info("Starting archive maintenance for " + computerDir);
		if (!Pattern.matches("\\d{8,}", computerDir.getName())) {
			log.log(Level.INFO, "This is not a computer archive dir: " + computerDir.getAbsolutePath());
			return;
		}
		try {
			// The digit check has already passed, but a name too long for a long still throws
			// NumberFormatException here, and the catch below logs it.
			final long guid = Long.valueOf(computerDir.getName());
			final ManifestManager mgr = ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class, 
			        computerDir.getAbsolutePath(), guid, 42L, isBackupTarget, false, 4242538496L));
			final boolean initialized = mgr.initialize();
			if (initialized) {
			    final Resource resource = new Resource(mgr);
			    Control c = new Control() {
					@Override
					public void check() throws ControlException {
					}
				};
				ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, c);
				SecurePathSet pathSet = mgr.getRemoteBackupPaths();
				RetentionPolicy retentionPolicy = mgr.getRemoteRetentionPolicy();
				// Reduction needs both values. If either is null the job still runs, only without
				// enableReduce, and the warning shows which one was missing.
				if (pathSet != null && retentionPolicy != null) {
				    job.enableReduce(retentionPolicy, pathSet);
				} else {
				    log.warning("Can't reduce! Missing path set or retention policy! - " +
				            "retentionPolicy=" + retentionPolicy + ", pathSet=" + pathSet);
				}
                job.setVerifyBlocks(false);
                job.setChecksumBlocks(false);

                BackupArchiveProperties props = mgr.getProperties();
				// Only an archive that is not already reducing is moved to QUEUED and stored
				// before the job starts, so a reduce already under way keeps its state.
				if (!props.isReducing()) {
				    log.info("Setting ReduceState to QUEUED");
				    props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
				}
				
				boolean completed = true;
				// The job runs on this thread, and its result is logged as completed together with
				// the elapsed time.
				completed = job.runJob();
				
				log.info("DONE with archive maintenance for " + computerDir + 
						", time(ms)=" + st.stop() + ", completed=" + completed);
				
				final Manifest manifest = mgr.openManifest();
				mgr.closeManifest(manifest);
			} else {
				log.warning("FAILED TO INITIALIZE! - mgr=" + mgr);
			}
		} 
		catch (Throwable e) {
			log.log(Level.WARNING, "Exception for computerDir=" + computerDir + ", " + e, e);
		}
	}

	/**
	 * Adapter that gives the job its environment. It reports the largest long as free space and
	 * accepts out-of-space reports. It logs corruption, validation and state callbacks with the
	 * manager's description, and ignores retry and ready callbacks.
	 */
	private static class Resource implements ArchiveMaintenanceJob.IArchiveMaintenceResource {

		private final ManifestManager manifestManager;

		public Resource(ManifestManager manifestManager) {
			this.manifestManager = manifestManager;
		}

		@Override
		public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
			log.warning("Corruption Detected! numFilesRemoved=" + numFilesRemoved + ", numBadBlocks=" +
					numBadBlocks + ", " + manifestManager);
		}

		@Override
		public ManifestManager getManifestManager() {
			return this.manifestManager;
		}

		@Override
		public boolean isBackupTarget() {
			return manifestManager.isBackupTarget();
		}

		@Override
		public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
			return null;
		}

		@Override
		public void setArchiveMaintenanceStats(ArchiveMaintenanceStats state) {
			log.info("ArchiveMaintenanceState: state=" + state + ", " + manifestManager);
		}

		@Override
		public void validationNeeded() {
			log.warning("Validation Needed! " + manifestManager);
		}

        @Override
        public long getEstimatedFreeSpace() {
            return Long.MAX_VALUE;
        }

        @Override
        public boolean setOutOfSpace(OutOfSpaceStats stats) {
            return true;
        }

        @Override
        public void addForRetry(SecureBackupFile secureBackupFile) {
        }

        @Override
        public void backupReady() {
        }

        @Override
        public void backupNotReady() {
        }

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Resource[");
			buffer.append(manifestManager);
			buffer.append("]");
			return buffer.toString();
		}
	}

	public static void main(String[] args) {
		// Exactly two arguments are required, the archive directory and the target flag; any other
		// count prints usage and exits with status 0.
		if (args.length != 2) {
			System.out.println("Usage: java " + ArchiveMaintenanceUtility.class.getName() + " <archiveDir> <isBackupTarget true|false>");
			System.exit(0);
		}
		Format42.start(Level.FINE);
		File dir = new File(args[0]);
        // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" count as
        // false.
        boolean isBackupTarget = Boolean.valueOf(args[1]);
		new ArchiveMaintenanceUtility().maintainArchive(dir, isBackupTarget);
	}
}
