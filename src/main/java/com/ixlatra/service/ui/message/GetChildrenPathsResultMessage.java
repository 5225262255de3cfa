/*
 * Response that holds a parent path and the collection of its child paths. The constructor takes a
 * private ArrayList copy of the children, while fromObject shares the other message's collection.
 * Only the children have a getter.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Answer to a GetChildrenPathsMessage: the entries of the parent folder.
 */
public class GetChildrenPathsResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4446828769127600171L;

    private Path parentPath;
    /**
     * Null when built with the no-arg constructor or when null was passed in; an empty input gives
     * an empty list.
     */
    private Collection<RemotePath> children;

    public GetChildrenPathsResultMessage() {
    }

    /**
     * The paths are copied into a list of their own, so a map's value view can be passed.
     */
    public GetChildrenPathsResultMessage(Path parentPath, Collection<RemotePath> children) {
        this.parentPath = parentPath;
        // A collection of three paths becomes a new three-element ArrayList in the same iteration
        // order.
        this.children = children != null ? new ArrayList<RemotePath>(children) : null;
    }

    public Collection<RemotePath> getChildren() {
        return children;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetChildrenPathsResultMessage msg = (GetChildrenPathsResultMessage) o;
        this.parentPath = msg.parentPath;
        // Shares the collection rather than copying it, unlike the constructor.
        this.children = msg.children;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("parentPath=").append(parentPath);
        buffer.append(", children=").append(children);
        buffer.append(" ]");
        return buffer.toString();
    }
}
