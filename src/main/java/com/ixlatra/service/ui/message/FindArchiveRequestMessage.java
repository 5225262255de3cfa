/*
 * Request that holds a single directory string; the constructor and fromObject are the only ways
 * to set it, and the receiver reads it through getDirectory.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Looks for a backup archive in the directory; the answer is a FindArchiveResponseMessage.
 */
public class FindArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -840112849777192531L;

    /**
     * Null when the no-arg constructor is used.
     */
    private String directory;

    public FindArchiveRequestMessage() {
    }

    public FindArchiveRequestMessage(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the directory only; no base fields are copied here.
        final FindArchiveRequestMessage msg = (FindArchiveRequestMessage) o;
        this.directory = msg.directory;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID is reused as the remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("directory=").append(directory);
        buffer.append(" ]");
        return buffer.toString();
    }
}
