/*
 * Base class for queued backup tasks that are tied to one BackupEntity. It records the entity's
 * session id when the work is built. isValid can then reject the work once the entity reports a
 * different session. Subclasses supply performWork and may override getPriority. getId keys the
 * work by the entity's id pair, or by the object's hash code when there is no entity.
 */
package com.renrilin.backup.queue;

import com.renrilin.backup.BackupEntity;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.utils.LangUtils;

public abstract class ABackupWork extends ABackgroundWork {

    private final String workName;
    private final BackupEntity backupEntity;
    private final long sessionId;

    public ABackupWork(BackupEntity backupEntity) {
        this(null, backupEntity);
    }

    public ABackupWork(String workName, BackupEntity backupEntity) {
        this.workName = (workName != null ? workName : getClass().getSimpleName());
        this.backupEntity = backupEntity;
        // -1 marks "no session"; isValid skips the check for any captured value that is zero or
        // below.
        this.sessionId = (this.backupEntity != null ? this.backupEntity.getSessionId() : -1);
    }

    @Override
    public String getId() {
        return (backupEntity != null ? backupEntity.getIdPair() : ("" + hashCode()));
    }

    public BackupEntity getBackupEntity() {
        return backupEntity;
    }

    @Override
    public boolean isValid() {
        boolean valid = true;
        // Example: captured 5, entity now reports 6, so the work is invalid. With no entity, or a
        // captured 0 or -1, the work stays valid.
        if (backupEntity != null && sessionId > 0) {
            valid = backupEntity.getSessionId() == sessionId;
        }
        return valid;
    }

    @Override
    public abstract void performWork();

    public int getPriority() {
        return 0;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append("workName = ").append(workName);
        buffer.append(", enqueueTimestamp = ").append(getEnqueueTimestamp());
        buffer.append(", priority = ").append(getPriority());
        buffer.append(", sessionId = ").append(sessionId);
        buffer.append(", backupEntity = ").append(backupEntity);
        buffer.append("]");
        return buffer.toString();
    }

}
