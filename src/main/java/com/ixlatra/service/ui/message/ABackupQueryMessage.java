/*
 * Abstract service message that keeps restore query data at slot 0 of its object array and also
 * acts as an event named after its concrete class, with itself as source.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Base of the restore queries of the desktop and their results. The query data is at slot 0 of
 * the object array, a result (or further query values) follow it.
 */
public abstract class ABackupQueryMessage extends ObjectArrayMessage implements IServiceMessage, IEvent {

    private static final long serialVersionUID = -912697907433279030L;

    private static final int QUERY_INDEX = 0;

    public ABackupQueryMessage() {
    }

    public ABackupQueryMessage(BackupQueryData backupQueryData) {
        // A one-slot array, so get(QUERY_INDEX) returns this query.
        super(new Object[] { backupQueryData });
    }

    /**
     * The query data must be at slot 0.
     */
    protected ABackupQueryMessage(Object[] array) {
        super(array);
    }

    public BackupQueryData getBackupQueryData() {
        // The cast throws ClassCastException if slot 0 holds anything but BackupQueryData or null.
        return (BackupQueryData) get(QUERY_INDEX);
    }

    // IEvent
    public String getName() {
        // Each concrete subclass reports its own unqualified class name.
        return getClass().getSimpleName();
    }

    // IEvent
    public Object getSource() {
        return this;
    }
}
