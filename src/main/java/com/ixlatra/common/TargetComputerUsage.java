/*
 * Value object that pairs a source computer guid with the target guid it backs up to. Two usages
 * are equal exactly when both guids match, so they work as set members or map keys.
 */
package com.ixlatra.common;

import java.io.Serializable;

/**
 * Tells that the source computer backs up to (uses) the target computer; the CPC sends these with
 * the social network.
 */
public class TargetComputerUsage implements ICPCApi, Serializable {

    private static final long serialVersionUID = 4663348453042121661L;

    private long sourceGuid;
    private long targetGuid;

    public TargetComputerUsage() {
    }

    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public boolean equals(Object o) {
        // Also false for null; a subclass instance with the same guids counts as equal.
        if (!(o instanceof TargetComputerUsage)) {
            return false;
        }
        final TargetComputerUsage other = (TargetComputerUsage) o;
        return other.sourceGuid == sourceGuid && other.targetGuid == targetGuid;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit guid to 32 bits by xoring its halves, then combines the two; e.g.
        // source 1 and target 2 give 1*31 + 2 = 33.
        return (int) (sourceGuid ^ (sourceGuid >>> 32)) * 31 + (int) (targetGuid ^ (targetGuid >>> 32));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + "]";
    }
}
