/*
 * Keeps backup archive state in a properties file: manifest version, backup and maintenance
 * timestamps, maintenance progress counters, the file reduction stage, compaction report figures,
 * archive size and the directory location. Each getter reads its key through the inherited utils
 * helper and falls back to a default when the key is absent. Each setter writes the string or date
 * form under its key and returns this for chaining. store calls the inherited store, and
 * storePeriodically skips storing when a store ran within the last 30 seconds. reset and clear
 * restore defaults and then store.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.PropertiesDataFile;
import com.renrilin.io.WriteLogger;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the properties file within the backup archive directory.
 * 
 */
public abstract class BackupArchiveProperties extends PropertiesDataFile
{
	private static final long serialVersionUID = 6623377768622758968L;

	private static final Logger log = Logger.getLogger(BackupArchiveProperties.class.getName());

	/**
	 * Transient, so it is 0 both in a new instance and after deserialization, and the first
	 * storePeriodically call then stores right away.
	 */
	private transient long lastStoredTs;

	public static final int MANIFEST_VERSION = 7;

	/**
	 * Together with MANIFEST_VERSION this bounds the accepted range to 4 through 7 inclusive.
	 * validateManifestVersion throws for anything outside it.
	 */
	public static final int MINIMUM_MANIFEST_VERSION = 4;

	/**
	 * Only the strings are stored. The nested interfaces merely group the names, while the dotted
	 * prefixes such as "maintenance." are part of each key.
	 */
	private interface Keys
	{
		public static final String manifestVersion = "manifestVersion";

	 	public static final String lastBackupTimestamp = "lastBackupTimestamp";

		public static final String backupPathsLastModified = "backupPathsLastModified";

		public static final String lastCompletedBackupTimestamp = "lastCompletedBackupTimestamp";
		
		public static final String location = "location";
		public static final String size = "size";

		public interface ReportCompact
		{
	 		public static final String lastCompactTimestamp = "report.compact.lastCompactTimestamp";

	 		public static final String numBlocks = "report.compact.numBlocks";

	 		public static final String numBlocksToCompact = "report.compact.numBlocksToCompact";

	 		public static final String numBlocksCompacted = "report.compact.numBlocksCompacted";

	 		public static final String numBlocksFailedChecksum = "report.compact.numBlocksFailedChecksum";

	 		public static final String bytesRemoved = "report.compact.bytesRemoved";

	 		public static final String totalBytes = "report.compact.totalBytes";

		}

		public interface Maintenance
		{
	 		// Last maint run timestamp.
	 		public static final String lastMaintenanceTimestamp = "maintenance.lastMaintenanceTimestamp";

	 		// Timestamp of last full verification of blocks
	 		public static final String lastVerifyBlocksTimestamp = "maintenance.lastVerifyBlocksTimestamp";

	 		// Length of last run in millis
	 		public static final String runDuration = "maintenance.runDuration";

	 		// Index of next entry to process
	 		public static final String startEntryNum = "maintenance.startEntryNum";

			// Current stage of file index reduction
	 		public static final String reduceState = "maintenance.reduceState";

			// Keep block state, 0 to 2
	 		public static final String keepBlockState = "maintenance.keepBlockState";

			// True if we need to read from the source file to verify its length
	 		public static final String verifySourceLength = "maintenance.verifySourceLength";

			// Number of bad files seen
	 		public static final String numBadFiles = "maintenance.numBadFiles";

	 		// True if maintenance was requested by the user
	 		public static final String userRequested = "maintenance.userRequested";

	 		// True if the corruption email was already sent.
	 		public static final String corruptionEmailSent = "maintenance.corruptionEmailSent";

 			// Diagnostics: num files not selected in prune operation
 			public static final String numNotSelected = "maintenance.numNotSelected";

 			// Diagnostics: num files deleted in prune operation
 			public static final String numDeleted = "maintenance.numDeleted";

 			// Diagnostics: num files from which versions were removed
	 		public static final String numWithVersionsRemoved = "maintenance.numWithVersionsRemoved";

	 		public static final String fmfRepairNeeded = "maintenance.fmfRepairNeeded";

		}

	}

	/**
	 * Stored by enum name. getReduceState reads a missing, empty, literal "null" or unknown value
	 * as OFF.
	 */
	public enum ReduceState
	{
		/**
		 * Not in file reduction process.
		 */
		OFF,

		/**
		 * Reduction is queued to start.
		 */
		QUEUED,

		/**
		 * Pruning files.
		 */
		STEP_1_PRUNE_FILES,

		/**
		 * Pruning blocks.
		 */
		STEP_2_PRUNE_BLOCKS,

		/**
		 * Compacting files.
		 */
		STEP_3_COMPACT_FILES,

		/**
		 * Compacting blocks.
		 */
		STEP_4_COMPACT_BLOCKS,

		/**
		 * Verifying files.
		 */
		STEP_5_VERIFY_FILES
	}

	/**
	 * Only FOUR through SEVEN pass validateManifestVersion.
	 */
	public interface ArchiveVersion
	{
		public static final int ZERO = 0;
		public static final int ONE = 1;
		public static final int TWO = 2;
		public static final int THREE = 3;
		public static final int FOUR = 4;
		public static final int FIVE = 5;
		public static final int SIX = 6;
		public static final int SEVEN = 7;
	}

	/**
	 * Creates archive properties backed by the given properties.
	 */
	public BackupArchiveProperties(Properties props)
	{
		super(props);
		log.info("BackupArchiveProperties CONSTRUCTED. " + this);
	}

	/**
	 * Creates archive properties backed by the given file and records the file's
	 * directory as the location.
	 */
	public BackupArchiveProperties(File propertiesFile)
	{
		super(propertiesFile, false);
		log.info("BackupArchiveProperties CONSTRUCTED. " + this);
		// Records the absolute parent directory of the properties file. store records it again
		// before each write.
		this.setLocation(this.getPath().getParentFile().getAbsolutePath());
	}

	/**
	 * Resets maintenance progress and counters, stamps the maintenance time as now and stores at
	 * once. In this class it leaves backup timestamps, manifest version, keep block state and
	 * compaction figures untouched.
	 */
	public void clear()
	{
		this.setLastMaintenanceTimestamp(System.currentTimeMillis());
		this.setLastVerifyBlocksTimestamp(-1);
		this.setStartEntryNum(0);
		this.setReduceState(ReduceState.OFF);
		this.setVerifySourceLength(false);
		this.setNumNotSelected(0);
		this.setNumDeleted(0);
		this.setNumWithVersionsRemoved(0);
		this.setNumBadFiles(0);
		this.store();
	}

	/**
	 * Defaults are applied first so that the store at the end of clear writes them too. Subclasses
	 * can extend both steps by overriding initDefaults and clear.
	 */
	public BackupArchiveProperties reset()
	{
		log.info("BEFORE: Resetting BackupArchiveProperties: " + this);
		this.initDefaults();
		this.clear();
		log.info("AFTER: Resetting BackupArchiveProperties: " + this);
		return this;
	}

	/**
	 * Does not store. reset relies on clear to write the file afterwards.
	 */
	protected void initDefaults()
	{
		this.setManifestVersion(ArchiveVersion.SEVEN);
		this.setBackupPathsLastModified(-1);
		this.setLastMaintenanceTimestamp(System.currentTimeMillis());
		this.setLastVerifyBlocksTimestamp(-1);
		this.setFmfRepairNeeded(false);
	}

	/**
	 * Return manifest version, defaulting to the current version when missing.
	 */
	public final int getManifestVersion()
	{
		// An absent key yields 7, so a file with no version never reports migration as needed. A
		// stored value outside 4 to 7 throws instead of being returned.
		int value = utils.getOptionalInt(Keys.manifestVersion, ArchiveVersion.SEVEN);

		this.validateManifestVersion(value);

		return value;
	}

	public final BackupArchiveProperties setManifestVersion(int v)
	{
		// Validation runs before writing, so this setter never puts an out-of-range version into
		// the properties.
		this.validateManifestVersion(v);
		this.setProperty(Keys.manifestVersion, String.valueOf(v));
		return this;
	}

	private void validateManifestVersion(int value)
	{
		if (value < MINIMUM_MANIFEST_VERSION || value > MANIFEST_VERSION)
		{
			throw new DebugRuntimeException("INVALID MANIFEST VERSION! manifestVersion=" + value + ", " + this);
		}
	}

	/**
	 * True for a stored version of 4, 5 or 6. An absent key counts as current.
	 */
	public boolean isMigrationNeeded()
	{
		return this.getManifestVersion() != MANIFEST_VERSION;
	}

	/**
	 * Get the timestamp of the last backup.
	 */
	public final long getLastBackupTimestamp()
	{
		// Returns -1 when the key is absent.
		return utils.getTimeFromDate(Keys.lastBackupTimestamp, -1);
	}

	public final BackupArchiveProperties setLastBackupTimestamp(long value)
	{
		utils.setDateFromTime(Keys.lastBackupTimestamp, value);
		return this;
	}

	/**
	 * Returns -1 when absent. initDefaults also writes -1 explicitly.
	 */
	public final long getBackupPathsLastModified()
	{
		return utils.getTimeFromDate(Keys.backupPathsLastModified, -1);
	}

	public final BackupArchiveProperties setBackupPathsLastModified(long value)
	{
		utils.setDateFromTime(Keys.backupPathsLastModified, value);
		return this;
	}

	public final long getLastCompletedBackupTimestamp()
	{
		return utils.getTimeFromDate(Keys.lastCompletedBackupTimestamp, -1);
	}

	public final BackupArchiveProperties setLastCompletedBackupTimestamp(long value)
	{
		utils.setDateFromTime(Keys.lastCompletedBackupTimestamp, value);
		return this;
	}

	/**
	 * Writes only when the key is missing, so an existing maintenance time is kept. Unlike the
	 * getter's default, this puts the current time into the properties.
	 */
	public final void initLastMaintenanceTimestamp()
	{
		if (!this.containsKey(Keys.Maintenance.lastMaintenanceTimestamp))
		{
			this.setLastMaintenanceTimestamp(System.currentTimeMillis());
		}
	}

	public final long getLastMaintenanceTimestamp()
	{
		// An absent key reads as the current time at each call, so the returned value keeps moving
		// forward until some timestamp is actually written.
		return utils.getTimeFromDate(Keys.Maintenance.lastMaintenanceTimestamp, System.currentTimeMillis());
	}

	public final BackupArchiveProperties setLastMaintenanceTimestamp(long v)
	{
		log.info("Setting LAST MAINT TS to " + v + ", " + this.getPath());
		utils.setDateFromTime(Keys.Maintenance.lastMaintenanceTimestamp, v);
		return this;
	}

	public final long getLastVerifyBlocksTimestamp()
	{
		return utils.getTimeFromDate(Keys.Maintenance.lastVerifyBlocksTimestamp, -1);
	}

	public final BackupArchiveProperties setLastVerifyBlocksTimestamp(long v)
	{
		log.info("Setting LAST VERIFY BLOCKS TS to " + v + ", " + this.getPath());
		utils.setDateFromTime(Keys.Maintenance.lastVerifyBlocksTimestamp, v);
		return this;
	}

	public final long getRunDuration()
	{
		return utils.getOptionalLong(Keys.Maintenance.runDuration, 0);
	}

	public final BackupArchiveProperties setRunDuration(long value)
	{
		this.setProperty(Keys.Maintenance.runDuration, String.valueOf(value));
		return this;
	}

	public final int getStartEntryNum()
	{
		// clear sets this back to 0.
		return utils.getOptionalInt(Keys.Maintenance.startEntryNum, 0);
	}

	public final BackupArchiveProperties setStartEntryNum(int v)
	{
		this.setProperty(Keys.Maintenance.startEntryNum, String.valueOf(v));
		return this;
	}
	
	public final boolean isReducing()
	{
		// True for QUEUED and every STEP value, because only OFF counts as not reducing. An
		// unreadable stored state also reads as OFF here.
		return this.getReduceState() != ReduceState.OFF;
	}

	public final ReduceState getReduceState()
	{
		String value = this.getProperty(Keys.Maintenance.reduceState);

		// Missing, empty or literal "null" values read as OFF. An unknown name is logged with a
		// stack trace and also gives OFF rather than throwing.
		if (LangUtils.hasValue(value) && !"null".equals(value))
		{
			try
			{
				return ReduceState.valueOf(value);
			}
			catch (Exception e)
			{
				DebugException d = new DebugException("Exception getting reduce state! " + e + "; " + this, e);
				log.log(Level.WARNING, d.getMessage(), d);
			}
		}
		return ReduceState.OFF;
	}

	/**
	 * Sets the state of file index reduction; null removes it.
	 */
	public final BackupArchiveProperties setReduceState(ReduceState v)
	{
		// Stores the enum name, which is the form ReduceState.valueOf reads back in
		// getReduceState.
		if (v != null)
		{
			log.info("Setting REDUCE state to " + v + ", " + this.getPath());
			this.setProperty(Keys.Maintenance.reduceState, v.name());
		}
		else
		{
			this.remove(Keys.Maintenance.reduceState);
		}
		return this;
	}

	public final byte getKeepBlockState()
	{
		int v = utils.getOptionalInt(Keys.Maintenance.keepBlockState, 0);
		// The stored int is narrowed to a byte before the range check. For example, 3 or -1 logs a
		// warning and returns 0, while 258 narrows to 2 and is returned as 2.
		byte result = (byte) v;

		if (result < 0 || result > 2)
		{
			log.warning("Invalid keep block state! value=" + v + ", state=" + result);
			result = 0;
		}

		return result;
	}

	public final BackupArchiveProperties setKeepBlockState(byte v)
	{
		log.info("Setting KEEP BLOCK STATE to " + v + ", " + this.getPath());
		// No range check happens here. Out-of-range values are stored and only replaced by 0 when
		// read.
		this.setProperty(Keys.Maintenance.keepBlockState, String.valueOf(v));
		return this;
	}

	public final boolean isVerifySourceLength()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.verifySourceLength, false);
	}

	public final BackupArchiveProperties setVerifySourceLength(boolean v)
	{
		this.setProperty(Keys.Maintenance.verifySourceLength, String.valueOf(v));
		return this;
	}

	public final int getNumBadFiles()
	{
		return utils.getOptionalInt(Keys.Maintenance.numBadFiles, 0);
	}

	public final BackupArchiveProperties setNumBadFiles(int v)
	{
		this.setProperty(Keys.Maintenance.numBadFiles, String.valueOf(v));
		return this;
	}

	public final int getNumNotSelected()
	{
 		return utils.getOptionalInt(Keys.Maintenance.numNotSelected, 0);
 	}

 	public final BackupArchiveProperties setNumNotSelected(int v)
 	{
 		this.setProperty(Keys.Maintenance.numNotSelected, String.valueOf(v));
 		return this;
 	}

 	public final int getNumDeleted()
 	{
 		return utils.getOptionalInt(Keys.Maintenance.numDeleted, 0);
 	}

 	public final BackupArchiveProperties setNumDeleted(int v)
 	{
 		this.setProperty(Keys.Maintenance.numDeleted, String.valueOf(v));
 		return this;
 	}

 	public final int getNumWithVersionsRemoved()
 	{
 		return utils.getOptionalInt(Keys.Maintenance.numWithVersionsRemoved,0);
 	}

 	public final BackupArchiveProperties setNumWithVersionsRemoved(int v)
	{
 		this.setProperty(Keys.Maintenance.numWithVersionsRemoved, String.valueOf(v));
		return this;
	}

	public final boolean isUserRequested()
	{
 		return utils.getOptionalBoolean(Keys.Maintenance.userRequested, false);
 	}

 	public final BackupArchiveProperties setUserRequested(boolean v)
	{
 		this.setProperty(Keys.Maintenance.userRequested, String.valueOf(v));
		return this;
	}

	public final boolean isFmfRepairNeeded()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.fmfRepairNeeded, false);
	}

	public final BackupArchiveProperties setFmfRepairNeeded(boolean v)
	{
		log.info("Setting FMF REPAIR NEEDED to " + v + ", " + this.getPath());
		this.setProperty(Keys.Maintenance.fmfRepairNeeded, String.valueOf(v));
		return this;
	}

	public final boolean isCorruptionEmailSent()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.corruptionEmailSent, false);
	}

	public final BackupArchiveProperties setCorruptionEmailSent(boolean v)
	{
		this.setProperty(Keys.Maintenance.corruptionEmailSent, String.valueOf(v));
		return this;
	}

	public final BackupArchiveProperties setReportCompactStats(CompactStats stats)
	{
		// Writes every compaction figure in one call: the timestamp through the date helper and
		// the counts as plain strings. It does not store.
		utils.setDateFromTime(Keys.ReportCompact.lastCompactTimestamp, stats.getLastCompactTimestamp());
		this.setProperty(Keys.ReportCompact.numBlocks, String.valueOf(stats.getNumBlocks()));
		this.setProperty(Keys.ReportCompact.numBlocksToCompact, String.valueOf(stats.getNumBlocksToCompact()));
		this.setProperty(Keys.ReportCompact.numBlocksCompacted, String.valueOf(stats.getNumBlocksCompacted()));
		this.setProperty(Keys.ReportCompact.numBlocksFailedChecksum, String.valueOf(stats.getNumBlocksFailedChecksum()));
		this.setProperty(Keys.ReportCompact.bytesRemoved, String.valueOf(stats.getBytesRemoved()));
		this.setProperty(Keys.ReportCompact.totalBytes, String.valueOf(stats.getTotalBytes()));
		return this;
	}
	
	public final long getSize()
	{
		long l = utils.getOptionalLong(Keys.size, 0L);
		return l;
	}

	public final BackupArchiveProperties setSize(long l) 
	{
		this.setProperty(Keys.size, String.valueOf(l));
		return this;
	}
	
	public final CompactStats getReportCompactStats()
	{
		// Absent figures, the timestamp included, read as 0, unlike the -1 default of the other
		// timestamps.
		long lastCompactTs = utils.getTimeFromDate(Keys.ReportCompact.lastCompactTimestamp, 0L);
		long numBlocks = utils.getOptionalLong(Keys.ReportCompact.numBlocks, 0);
		long numBlocksToCompact = utils.getOptionalLong(Keys.ReportCompact.numBlocksToCompact, 0);
		long numBlocksCompacted = utils.getOptionalLong(Keys.ReportCompact.numBlocksCompacted, 0);
		long numBlocksFailedChecksum = utils.getOptionalLong(Keys.ReportCompact.numBlocksFailedChecksum, 0);
		long bytesRemoved = utils.getOptionalLong(Keys.ReportCompact.bytesRemoved, 0);
		long totalBytes = utils.getOptionalLong(Keys.ReportCompact.totalBytes, 0);

		return new CompactStats(lastCompactTs, numBlocks, numBlocks, numBlocksToCompact, numBlocksCompacted, numBlocksFailedChecksum, bytesRemoved, totalBytes);
	}
	
	public final String getLocation()
	{
		// Refreshed by each store to the properties file's parent directory.
		return this.getProperty(Keys.location);
	}
	
	public final BackupArchiveProperties setLocation(String location) 
	{
		this.setProperty(Keys.location, location);
		return this;
	}

	/**
	 * Generic setter that logs and skips null values.
	 * 
	 * @param key is the property key
	 * @param value is the String version of the value.
	 */
	protected final Object setNotNullProperty(String key, String value)
	{
		// A null value is logged with a stack trace and skipped, returning null, so any existing
		// entry for the key is left as it was.
		if (value == null)
		{
			DebugException d = new DebugException("Null ArchiveProperties value for key=" + key + ", " + this);

			log.log(Level.WARNING, d.getMessage(), d);
			return null;
		}
		else
		{
			return super.setProperty(key, value);
		}
	}

	/**
	 * Because the method is synchronized and store updates lastStoredTs before returning, a second
	 * waiting caller sees the fresh time and skips. A call 10 seconds after the last store does
	 * nothing, while one 31 seconds after it stores.
	 */
	public synchronized void storePeriodically()
	{
		if (System.currentTimeMillis() - lastStoredTs > 30000)
		{
			this.store();
		}
	}

	/** Stores the properties, recording the file's directory as the location. */
	public void store()
	{
		// The location is refreshed before the inherited store so the written file carries the
		// current directory. lastStoredTs is set only after that store returns, so a store that
		// throws does not delay the next periodic attempt.
		this.setLocation(this.getPath().getParentFile().getAbsolutePath());
		super.store();
		this.lastStoredTs = System.currentTimeMillis();

		// The write is reported to WriteLogger only when FINER is loggable for this class's
		// logger.
		if (log.isLoggable(Level.FINER))
		{
			WriteLogger.log("BackupArchiveProperties: " + this.getPath());
		}
	}
}
