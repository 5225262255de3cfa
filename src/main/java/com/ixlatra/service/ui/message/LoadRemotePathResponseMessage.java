/*
 * Returns the folders the service found to the client as a list of RemotePath values. fromObject
 * first lets the parent copy its own state and then takes the list. toString appends the list
 * after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;

import java.util.List;

/**
 * Answer to a LoadRemotePathRequestMessage: the folders found.
 */
public class LoadRemotePathResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -8645088354915759459L;

    private List<RemotePath> remotePaths;

    public LoadRemotePathResponseMessage() {
    }

    public LoadRemotePathResponseMessage(List<RemotePath> remotePaths) {
        this.remotePaths = remotePaths;
    }

    public List<RemotePath> getRemotePaths() {
        return remotePaths;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final LoadRemotePathResponseMessage msg = (LoadRemotePathResponseMessage) o;
        // Shares the other message's list rather than copying it, so a change to the list shows in
        // both messages.
        this.remotePaths = msg.remotePaths;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("remotePaths=").append(remotePaths);
        buffer.append(" ]");
        return buffer.toString();
    }
}
