package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Request for the child paths under one parent path. The receiver reads the path through
 * getParentPath, and fromObject copies it from a received copy.
 */
public class GetChildrenPathsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -1781139041709602860L;

    private Path parentPath;

    public GetChildrenPathsMessage() {
    }

    public GetChildrenPathsMessage(Path parentPath) {
        this.parentPath = parentPath;
    }

    public Path getParentPath() {
        return parentPath;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        GetChildrenPathsMessage msg = (GetChildrenPathsMessage) o;
        // Shares the other message's path reference rather than copying it.
        parentPath = msg.parentPath;
    }

    @Override
    public String toString() {
        // Appends the path straight after the base text with no separator, printing "null" when it
        // is unset.
        return super.toString() + parentPath;
    }
}
