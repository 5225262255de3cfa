/*
 * Works out why a backup source is not ready, returning null when it is. The checks run in three
 * stages and the first code found wins, so later stages are skipped. First comes manifest
 * migration, then lockdown, blocking, manifest initialization and maintenance, then move, pause
 * and disabled state. isOkForRestore then decides whether a given code still allows a restore.
 */
package com.renrilin.backup;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;

import java.io.IOException;
import java.util.logging.Logger;

public class BackupNotReadyRules {
	
	private static final Logger log = Logger.getLogger(BackupNotReadyRules.class.getName());
	
	public static final BackupNotReadyCode getBackupNotReadyCode(final BackupSource source) {
		
		BackupNotReadyCode notReadyCode = null;
		
		// check for not needs initialization
		if (source.isUsingForBackup() && !source.getManifestMgr().isInitialized()) {							
			// Migration is only looked at while the manifest is not yet initialized, so an
			// initialized manifest never yields MANIFEST_MIGRATION_NEEDED.
			boolean migrationNeeded = isManifestMigrationNeeded(source);
			if (migrationNeeded) {
			  log.info(source.msg("backupReady(): MANIFEST_MIGRATION_NEEDED"));
			  notReadyCode = BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED;
			}
		}

		// check for initialization
		if (notReadyCode == null && source.isUsingForBackup()) {
			if (source.getBackupManager().isLockedDown()) {
				log.info(source.msg("backupReady(): Server is locked down - LICENSE_LIMIT_REACHED"));
				notReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;
			} else if (source.getBackupManager().isBlocked(source.getSourceId())) {
				// A source blocked on its own reports the same code as a server-wide lockdown, but
				// nothing is logged for it.
				notReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;
			} else if (source.getManifestMgr().initialize() == false) {
				// initialize() runs as part of this check, so asking for the code can initialize
				// the manifest. It is reached only when the server is not locked down and the
				// source is not blocked, and maintenance is only checked after it returns true.
				notReadyCode = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
			} else if (isMaintenanceRequired(source)) {			
				notReadyCode = BackupNotReadyCode.MANIFEST_MAINTENANCE;
			}			
		}
				
		// check for other standard ready test
		if (notReadyCode == null) {
			if (source.getBackupManager().isBeingMoved(source)) {			
				notReadyCode = BackupNotReadyCode.MANIFEST_MOVED;
			} else if (source.getStats().isPaused()) {
				notReadyCode = BackupNotReadyCode.PAUSED;
			} else if (!source.isChild()) {				
				BackupNotReadyCode disabledCode = source.getBackupManager().getBackupDisabledCode();
				if (disabledCode != null) {
					notReadyCode = disabledCode;
				}				
			}
		}
		
		return notReadyCode;
	}
	
	
	/**
	 * An IOException while reading the archive properties counts as "no migration needed" and is
	 * not logged.
	 */
	private static boolean isManifestMigrationNeeded(BackupSource source) {
		boolean migrationNeeded = false;
		try {
			BackupArchiveProperties props = source.getManifestMgr().getProperties();
		  if (props.isMigrationNeeded())
		  	migrationNeeded = true;		  
		} catch (IOException e) {					
		}
		return migrationNeeded;
	}
	
	/**
	 * Reads the server properties the same way, and an IOException counts as "no maintenance
	 * required".
	 */
	private static boolean isMaintenanceRequired(BackupSource source) {
		boolean maintRequired = false;
		try {
		  BackupServerProperties props = source.getManifestMgr().getServerProperties();
		  if (props.isMaintenanceRequired())
		  	maintRequired = true;
		} catch (IOException e) {					
		}
		return maintRequired;
	}

	/**
	 * A null code means ready. MANIFEST_NOT_INITIALIZED is let through only when restoreServer is
	 * true, so (MANIFEST_NOT_INITIALIZED, false) and (PAUSED, true) both return false.
	 */
	public static boolean isOkForRestore(BackupNotReadyCode notReadyCode, boolean restoreServer) {
		if (notReadyCode == null)
			return true;
		
		if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED && restoreServer)
			return true;
		
		return false;
	}
}
