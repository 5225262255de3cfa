/*
 * Adds client-side values to the archive properties: the next backup time, the remote manifest
 * size, two sync cache counters, and whether maintenance should verify blocks. It overrides clear
 * and initDefaults so that clear and reset also cover these keys. Its own keys are written before
 * the parent's clear stores the file.
 */
package com.renrilin.backup.manifest;

import java.io.File;
import java.util.logging.Logger;

/**
 * Manages the properties file within the backup archive directory.
 * 
 */
public final class BackupClientProperties extends BackupArchiveProperties
{
	private static final long serialVersionUID = 3024170029057623487L;

	private static final Logger log = Logger.getLogger(BackupClientProperties.class.getName());

	/**
	 * The parent's Keys interface is private and not visible here, so these names are kept apart
	 * from it by their strings alone. "maintenance.verifyBlocks" differs from every parent
	 * maintenance key.
	 */
	private interface Keys
	{
		public static final String nextBackupTimestamp = "nextBackupTimestamp";
		public static final String remoteManifestSize = "remoteManifestSize";

		public interface SyncCache
		{
			public static final String bmfRecordNumber = "syncCache.bmfRecordNumber";

			public static final String fmfEntryNumber = "syncCache.fmfEntryNumber";
		}

		public interface Maintenance
		{
			// Whether maintenance should verify blocks
			public static final String maintenanceVerifyBlocks = "maintenance.verifyBlocks";
		}
	}

	/**
	 * Creates client properties backed by the given file.
	 */
	public BackupClientProperties(File propertiesFile)
	{
		super(propertiesFile);
	}

	/**
	 * Clears out any data held in this object.
	 */
	@Override
	public void clear()
	{
		// These keys are set before super.clear because the parent's clear ends with store.
		// Setting them afterwards would leave them unwritten until a later store. The verify
		// blocks flag is not touched here.
		this.setFmfEntryNumber(0);
		this.setBmfRecordNumber(0);
		this.setNextBackupTimestamp(-1);

		super.clear();
	}

	@Override
	protected void initDefaults()
	{
		// Parent defaults come first, then client defaults. Neither step stores; the clear that
		// reset calls afterwards does. Only this path turns verify blocks off.
		super.initDefaults();

		this.setNextBackupTimestamp(-1);
		this.setVerifyBlocks(false);
	}

	public final long getNextBackupTimestamp()
	{
		// Returns -1 when absent, the same value clear and initDefaults write.
		return utils.getTimeFromDate(Keys.nextBackupTimestamp, -1);
	}

	public final BackupClientProperties setNextBackupTimestamp(long v)
	{
		utils.setDateFromTime(Keys.nextBackupTimestamp, v);
		return this;
	}

	public final long getRemoteManifestSize()
	{
		return utils.getOptionalLong(Keys.remoteManifestSize, 0);
	}

	public final BackupClientProperties setRemoteManifestSize(long v)
	{
		this.setProperty(Keys.remoteManifestSize, String.valueOf(v));
		return this;
	}

	public final long getBmfRecordNumber()
	{
		// Returns 0 when absent. clear resets both sync cache counters to 0, this one as a long
		// and the fmf entry number as an int.
		return utils.getOptionalLong(Keys.SyncCache.bmfRecordNumber, 0);
	}

	public final BackupClientProperties setBmfRecordNumber(long v)
	{
		log.fine("Setting bmfRecordNumber to " + v + ", " + this.getPath());
		this.setProperty(Keys.SyncCache.bmfRecordNumber, String.valueOf(v));
		return this;
	}

	public final int getFmfEntryNumber()
	{
		return utils.getOptionalInt(Keys.SyncCache.fmfEntryNumber, 0);
	}

	public final BackupClientProperties setFmfEntryNumber(int v)
	{
		log.fine("Setting fmfEntryNumber to " + v + ", " + this.getPath());
		this.setProperty(Keys.SyncCache.fmfEntryNumber, String.valueOf(v));
		return this;
	}

	/**
	 * True if maintenance should verify blocks.
	 */
	public final boolean isVerifyBlocks()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.maintenanceVerifyBlocks, false);
	}

	public final BackupClientProperties setVerifyBlocks(boolean v)
	{
		log.info("Setting MAINT VERIFY BLOCKS to " + v + ", " + this.getPath());
		this.setProperty(Keys.Maintenance.maintenanceVerifyBlocks, String.valueOf(v));
		return this;
	}
}
