/*
 * Value key for one backup, built from a source guid and a target guid. Because equals and
 * hashCode use both guids, it can key hash maps, and it is Serializable so it can be written out.
 */
package com.renrilin.backup;

import java.io.Serializable;

/**
 * Identifies one backup by its source and target guids. Two ids are equal when both guids match.
 */
public class BackupId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceGuid;
    private final long targetGuid;

    public BackupId(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public String getIdPair() {
        return getIdPair(sourceGuid, targetGuid);
    }

    /**
     * The text form of a source/target pair, e.g. "12-34", used as a key and in log lines.
     */
    public static String getIdPair(long sourceGuid, long targetGuid) {
        // Source comes first, so (12, 34) gives "12-34" and (34, 12) gives "34-12", which are
        // different keys.
        return sourceGuid + "-" + targetGuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BackupId)) {
            return false;
        }
        BackupId other = (BackupId)obj;
        return sourceGuid == other.sourceGuid && targetGuid == other.targetGuid;
    }

    @Override
    public int hashCode() {
        // Each 64-bit guid is folded to 32 bits by XORing its high half onto its low half, then
        // combined as source*31 + target. For example, (1, 2) gives 1*31+2 = 33 while (2, 1) gives
        // 63, so swapping the guids changes the hash.
        return (int)(sourceGuid ^ (sourceGuid >>> 32)) * 31 + (int)(targetGuid ^ (targetGuid >>> 32));
    }

    @Override
    public String toString() {
        return "BackupId[" + getIdPair() + "]";
    }
}
