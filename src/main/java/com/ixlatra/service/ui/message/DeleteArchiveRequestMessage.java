/*
 * Request that names the archive to delete through a Properties object rather than an id or a
 * path; the object is stored and copied by reference.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.Properties;

/**
 * Deletes the backup archive described by the properties.
 */
public class DeleteArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -3760517244218308188L;

    /**
     * Shared with the caller, so later changes to the Properties that was passed in are seen by
     * this message.
     */
    private Properties archiveProperties;

    public DeleteArchiveRequestMessage() {
    }

    public DeleteArchiveRequestMessage(Properties archiveProperties) {
        this.archiveProperties = archiveProperties;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    @Override
    public void fromObject(Object o) {
        final DeleteArchiveRequestMessage msg = (DeleteArchiveRequestMessage) o;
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
        // Prints every property of the archive through the Properties toString.
        buffer.append("archiveProperties=").append(archiveProperties);
        buffer.append(" ]");
        return buffer.toString();
    }
}
