/*
 * Pairs a parent path with its child RemotePaths. The full constructor snapshots the children into
 * a new ArrayList and keeps a null collection as null. fromObject copies the base response state,
 * then takes o's parent path and children list by reference.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The children of a path of this computer, answer to a CPSGetChildrenPathsRequestMessage.
 */
public class CPSGetChildrenPathsResponseMessage extends CPSResponseMessage {

    private static final long serialVersionUID = 550677949347018590L;

    private Path parentPath;
    private Collection<RemotePath> children;

    public CPSGetChildrenPathsResponseMessage() {
    }

    /**
     * The paths are copied into a list of their own, so a map's value view can be passed.
     */
    public CPSGetChildrenPathsResponseMessage(Path parentPath, Collection<RemotePath> children) {
        this.parentPath = parentPath;
        // Because of the copy, entries added to or removed from the caller's collection afterwards
        // do not change the message.
        this.children = children != null ? new ArrayList<RemotePath>(children) : null;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPSGetChildrenPathsResponseMessage msg = (CPSGetChildrenPathsResponseMessage) o;
        this.parentPath = msg.parentPath;
        this.children = msg.children;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ parentPath=" + parentPath + ", children=" + children + " ]";
    }
}
