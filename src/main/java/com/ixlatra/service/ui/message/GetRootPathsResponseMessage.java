/*
 * Response that holds the root paths of a computer; the constructor takes its own ArrayList copy
 * of the given collection, while fromObject shares the other message's collection.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Answer to a GetRootPathsMessage: the roots (drives, volumes) of the service's computer.
 */
public class GetRootPathsResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4497423714100055594L;

    /**
     * Null when built with the no-arg constructor or when null was passed in.
     */
    private Collection<RemotePath> roots;

    public GetRootPathsResponseMessage() {
    }

    /**
     * The paths are copied into a list of their own, so a map's value view can be passed.
     */
    public GetRootPathsResponseMessage(Collection<RemotePath> roots) {
        // For example, a map's values view of two roots becomes a two-element ArrayList, so later
        // changes to the map do not show up in the message.
        this.roots = roots != null ? new ArrayList<RemotePath>(roots) : null;
    }

    public Collection<RemotePath> getRoots() {
        return roots;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetRootPathsResponseMessage msg = (GetRootPathsResponseMessage) o;
        this.roots = msg.roots;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("roots=").append(roots);
        buffer.append(" ]");
        return buffer.toString();
    }
}
