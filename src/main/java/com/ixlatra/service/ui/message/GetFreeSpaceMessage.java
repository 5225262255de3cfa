/*
 * Request carrying a single Path, set by the constructor or copied by fromObject, for whose disk
 * the free space is asked.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the free space at the path; the answer is a GetFreeSpaceResponseMessage.
 */
public class GetFreeSpaceMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3198039892065063774L;

    /**
     * Null on a message built with the no-arg constructor.
     */
    private Path path;

    public GetFreeSpaceMessage() {
    }

    public GetFreeSpaceMessage(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void fromObject(Object o) {
        final GetFreeSpaceMessage msg = (GetFreeSpaceMessage) o;
        // Copies the path reference only; no base fields are copied here.
        this.path = msg.path;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID serves as the remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("path=").append(path);
        buffer.append(" ]");
        return buffer.toString();
    }
}
