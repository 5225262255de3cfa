/*
 * Response carrying a copy job, a flag for a missing source archive and the properties of an
 * archive found at the destination. Only the job can be passed to a constructor, sourceMissing has
 * a setter, and archiveProperties is filled only by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.CopyJob;

import java.util.Properties;

/**
 * A copy job (null when there is none); sourceMissing tells that the archive to copy does not
 * exist; the archive properties describe an archive found at the destination.
 */
public class CopyJobResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 761653632156899411L;

    private CopyJob job;
    /**
     * Defaults to false; set it with setSourceMissing after construction.
     */
    private boolean sourceMissing;
    private Properties archiveProperties;

    public CopyJobResponseMessage() {
    }

    public CopyJobResponseMessage(CopyJob job) {
        this.job = job;
    }

    public CopyJob getJob() {
        return job;
    }

    public boolean isSourceMissing() {
        return sourceMissing;
    }

    public void setSourceMissing(boolean sourceMissing) {
        this.sourceMissing = sourceMissing;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    @Override
    public void fromObject(Object o) {
        // The base part is copied before the three fields; the job and properties objects are
        // shared with the argument, not copied.
        super.fromObject(o);
        final CopyJobResponseMessage msg = (CopyJobResponseMessage) o;
        this.job = msg.job;
        this.sourceMissing = msg.sourceMissing;
        this.archiveProperties = msg.archiveProperties;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // Appends the job's own toString and the key-value listing of the properties.
        buffer.append("job=").append(job);
        buffer.append(", sourceMissing=").append(sourceMissing);
        buffer.append(", archiveProperties=").append(archiveProperties);
        buffer.append(" ]");
        return buffer.toString();
    }
}
