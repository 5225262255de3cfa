package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

import java.util.Collection;

/**
 * Message containing a collection of related file paths back to the source.
 */
public final class RelatedPathsDataMessage extends ObjectArrayMessage implements IBackupTargetMessage, IPriorityMessage {
    private static final long serialVersionUID = -1055844579197947158L;
    /**
     * These positions must match the order of the array built in the constructor: data, done,
     * sourceId.
     */
    private static int DATA_INDEX = 0;
    private static int DONE_INDEX = 1;
    private static int SOURCE_ID_INDEX = 2; 

    public RelatedPathsDataMessage() {

    }

    /**
     * Carries a collection of related paths data for an individual source.
     * 
     * @param data
     *            - collection of related paths for an individual source.
     * @param done
     *            - true if this is the last message; false if there are more paths after the data in this message
     * @param sourceId
     *            - id of the source
     */
    public RelatedPathsDataMessage(final Collection<SecureBackupFilePaths.BackupFilePathData> data, final boolean done,
            final long sourceId) {
        // done and sourceId are boxed to fit the Object array; isDone and getSourceId unbox them
        // by position.
        super(new Object[] { data, Boolean.valueOf(done), Long.valueOf(sourceId) });
    }

    public long getRemoteId() {
        return -1055844579197947158L;
    }

    /**
     * Only the Collection type is checked at runtime; a wrong element type shows up later, when
     * elements are used.
     */
    @SuppressWarnings("unchecked")
    public Collection<SecureBackupFilePaths.BackupFilePathData> getData() {
        return (Collection<SecureBackupFilePaths.BackupFilePathData>) super.get(DATA_INDEX);
    }

    public boolean isDone() {
        // Unboxing throws NullPointerException if this slot holds null.
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }

    public long getSourceId() {
        return ((Long) super.get(SOURCE_ID_INDEX)).longValue();
    }
}
