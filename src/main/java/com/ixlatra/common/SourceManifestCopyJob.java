/*
 * Adds two things to what CopyJob holds: the source and target guids of the archive whose manifest
 * moves, and the manifest's new location as the destination.
 */
package com.ixlatra.common;

import com.renrilin.io.CopyJob;

/**
 * Copy (move) job of the manifest of a source's backup archive on this target to a new location.
 * The destination is the new location of the manifest.
 */
public class SourceManifestCopyJob extends CopyJob {

    private static final long serialVersionUID = 4465435945586601285L;

    private long sourceGuid;
    private long targetGuid;
    private String destination;

    /**
     * Leaves both guids 0 and the destination null until they are set.
     */
    public SourceManifestCopyJob() {
    }

    /**
     * The destination is not known here and stays null until setDestination is called.
     */
    public SourceManifestCopyJob(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    @Override
    public String toString() {
        // Appends the three fields to CopyJob's own text.
        return super.toString() + "[sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", destination="
                + destination + "]";
    }
}
