/*
 * Request carrying the path of a folder in which a backup archive is to be created, as a plain
 * string that fromObject copies over.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Creates a backup archive (a destination) in the folder at the given path; the answer is a
 * CreateFolderArchiveResponseMessage.
 */
public class CreateFolderArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -7469365711505563458L;

    /**
     * Kept as a plain String, not a Path, and null when the no-arg constructor is used.
     */
    private String path;

    public CreateFolderArchiveRequestMessage() {
    }

    public CreateFolderArchiveRequestMessage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void fromObject(Object o) {
        final CreateFolderArchiveRequestMessage msg = (CreateFolderArchiveRequestMessage) o;
        this.path = msg.path;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID serves as the remote id too.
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
