/*
 * Serializable request for the backed-up state of one file: which source/target pair, which file,
 * as of which timestamp, and whether deleted entries count. The identifying fields are fixed at
 * construction. Only the error code can change, so a handler can mark the same object as failed
 * and the caller then checks hasError.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Formatter;

import java.io.Serializable;
import java.util.Date;

public class BackupQueryData implements Serializable {

    private static final long serialVersionUID = -4038104131497063355L;

    private final long sourceId;
    private final long targetId;
    private final FileId fileId;
    private final long timestamp;
    private final boolean includeDeleted;
    private BackupQueryErrorCode errorCode;

    public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.fileId = fileId;
        this.timestamp = timestamp;
        this.includeDeleted = includeDeleted;
    }

    /**
     * Builds a new BackupId from the two stored ids on every call rather than keeping one.
     */
    public BackupId getBackupId() {
        return new BackupId(sourceId, targetId);
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public FileId getFileId() {
        return fileId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public BackupQueryErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean hasError() {
        return (errorCode != null);
    }

    public void setErrorCode(BackupQueryErrorCode resultCode) {
        this.errorCode = resultCode;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupQueryData[");
        buffer.append(getBackupId());
        buffer.append(", fileId = ").append(fileId);
        buffer.append(", timestamp = ").append(timestamp);
        // A zero timestamp prints the current date in Formatter's default form instead of
        // formatting zero. Any other timestamp is formatted as MM/dd/yy.
        if (timestamp == 0) {
            buffer.append(", date = ").append(Formatter.getDateString(new Date()));
        }
        else {
            buffer.append(", date = ").append(Formatter.getDateString(timestamp, "MM/dd/yy"));
        }
        buffer.append(", includeDeleted = ").append(includeDeleted);
        // The error code is appended only once it has been set, so a query without an error prints
        // no errorCode part.
        if (errorCode != null) {
            buffer.append(", errorCode = ").append(errorCode);
        }
        buffer.append("]");
        return buffer.toString();
    }

}
