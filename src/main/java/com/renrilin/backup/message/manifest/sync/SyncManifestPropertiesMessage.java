/*
 * Wraps the source's identity properties with the sync timestamp in a two-slot object array; the
 * timestamp takes slot 0, so the properties sit at PROPS_INDEX 1, where getProperties casts them
 * back.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

/**
 * Updates the manifest properties on the target with the source's properties.
 */
public final class SyncManifestPropertiesMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage {
    private static final long   serialVersionUID  = 5786942070999271647L;
    private static int          PROPS_INDEX       = 1;

    public SyncManifestPropertiesMessage() {
        super();
    }

    public SyncManifestPropertiesMessage(long syncTimestamp, BackupSourceIdentityProperties props) {
        super(new Object[] { new Long(syncTimestamp), props });
    }

    public BackupSourceIdentityProperties getProperties() {
        return (BackupSourceIdentityProperties)super.get(PROPS_INDEX);
    }

    @Override
    public long getRemoteId() {
        // Returns the same number as serialVersionUID.
        return 5786942070999271647L;
    }

}
