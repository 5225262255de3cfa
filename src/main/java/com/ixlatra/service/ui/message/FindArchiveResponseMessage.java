/*
 * Response holding one Properties object for the archive found; it is set by the constructor or by
 * fromObject and is not changed otherwise.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Answer to a FindArchiveRequestMessage: the properties of the archive found.
 */
public class FindArchiveResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -26562421575053888L;

    /**
     * Null when the no-arg constructor was used; the object is shared, not copied.
     */
    private Properties archive;

    public FindArchiveResponseMessage() {
    }

    public FindArchiveResponseMessage(Properties archive) {
        this.archive = archive;
    }

    public Properties getArchive() {
        return archive;
    }

    @Override
    public void fromObject(Object o) {
        // The base fields go first, then the archive reference.
        super.fromObject(o);
        final FindArchiveResponseMessage msg = (FindArchiveResponseMessage) o;
        this.archive = msg.archive;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("archive=").append(archive);
        buffer.append(" ]");
        return buffer.toString();
    }
}
