package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.Manifest;

import java.util.List;

/**
 * Part of the Manifest sync process. This message is sent from the backup source and contains the
 * list of manifest entries whose parents are missing.
 */
public final class MissingParentMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage {
    private static final long serialVersionUID = 253561661802961823L;

    /**
     * Slot 0 holds the sync timestamp from the two-argument constructor; the list follows.
     */
    private static int  PARENTS_INDEX  = 1;

    public MissingParentMessage() {
    }

    public MissingParentMessage(long syncTimestamp, List<Manifest.MissingParentItem> missingParents) {
        super(new Object[]{new Long(syncTimestamp), missingParents});
    }

    /**
     * The cast is unchecked, so element types are not verified when the list is read back.
     */
    @SuppressWarnings("unchecked")
    public List<Manifest.MissingParentItem> getMissingParentItems() {
        return (List<Manifest.MissingParentItem>) super.get(PARENTS_INDEX);
    }
    
        @Override
    public long getRemoteId() {
        // Returns the same number as serialVersionUID.
        return 253561661802961823L;
    }
}
