package com.renrilin.backup.message.manifest.sync;

import com.renrilin.utils.LangUtils;

import java.util.Collection;

public final class BackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupTargetSyncMessage {

	private static final long	serialVersionUID	= 6354643440093009785L;

	/**
	 * Slot 0 holds the sync timestamp, so payload indices start at 1 and must follow the
	 * constructor's array order.
	 */
	private static int			BFH_INDEX			= 1;
	private static int			ENTRY_NUM_INDEX		= 2;
	private static int			NUM_FILES_INDEX		= 3;
	private static int			DONE_INDEX			= 4;

	public BackupFileHistoriesMessage() {
		super();
	}

	/**
	 * @param syncTimestamp
	 * @param backupFileHistories
	 * @param entryNumber
	 * @param numSavedFiles
	 * @param done
	 */
	public BackupFileHistoriesMessage(long syncTimestamp, Collection<byte[]> backupFileHistories, int entryNumber, int numSavedFiles,
			boolean done) {
		// Primitives are boxed so that each getter's cast and unboxing match what is stored here.
		super(new Object[] { new Long(syncTimestamp), backupFileHistories, new Integer(entryNumber), new Integer(numSavedFiles),
				new Boolean(done) });
	}

	/** {@inheritDoc} */
	public long getRemoteId() {
		// Returns the same number as serialVersionUID.
		return 6354643440093009785L;
	}

	/**
	 * @return the serialized <code>BackupFileHistory</code>s
	 */
	public Collection<byte[]> getBackupFileHistories() {
		return (Collection<byte[]>) super.get(BFH_INDEX);
	}

	/**
	 * Return the entry number in the FileMetadataFile.
	 *
	 * @return int offset
	 */
	public int getEntryNumber() {
		return ((Integer) super.get(ENTRY_NUM_INDEX)).intValue();
	}

	/**
	 * @return the number of saved files
	 */
	public int getNumSavedFiles() {
		return ((Integer) super.get(NUM_FILES_INDEX)).intValue();
	}
	
	/**
	 * @return true when done
	 */
	public boolean isDone() {
		return ((Boolean) super.get(DONE_INDEX)).booleanValue();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Prints only the class name and hash code, not the payload of serialized histories.
		return LangUtils.getClassShortName(getClass()) + "@" + hashCode();
	}

}
