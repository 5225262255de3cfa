/*
 * Response carrying the properties of a replaced archive, or null; the constructor sets them,
 * fromObject copies them after the parent's state, and toString appends them.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Answer to an AttachArchiveRequestMessage: the properties of the archive that was attached before
 * and is replaced, or null.
 */
public class AttachArchiveResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -3839117405051479817L;

    private Properties originalArchive;

    /**
     * Leaves originalArchive null, which reads the same as a response with no replaced archive,
     * until fromObject fills it.
     */
    public AttachArchiveResponseMessage() {
    }

    public AttachArchiveResponseMessage(Properties originalArchive) {
        this.originalArchive = originalArchive;
    }

    public Properties getOriginalArchive() {
        return originalArchive;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final AttachArchiveResponseMessage msg = (AttachArchiveResponseMessage) o;
        this.originalArchive = msg.originalArchive;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // A null value prints as "null"; otherwise Properties prints its key=value pairs in
        // braces.
        buffer.append("originalArchive=").append(originalArchive);
        buffer.append(" ]");
        return buffer.toString();
    }
}
