/*
 * Holds one collection of RemotePaths, filled by the constructor or by fromObject after the base
 * response state is copied. fromObject shares o's list rather than copying it.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The root paths (drives, volumes) of this computer, answer to a CPSGetRootPathsRequestMessage.
 */
public class CPSGetRootPathsResponseMessage extends CPSResponseMessage {

    private static final long serialVersionUID = -4165365950920766323L;

    private Collection<RemotePath> roots;

    public CPSGetRootPathsResponseMessage() {
    }

    /**
     * The paths are copied into a list of their own, so a map's value view can be passed.
     */
    public CPSGetRootPathsResponseMessage(Collection<RemotePath> roots) {
        // A null argument stays null. Otherwise the entries are copied into a new list, so later
        // changes to the caller's collection do not reach the message.
        this.roots = roots != null ? new ArrayList<RemotePath>(roots) : null;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPSGetRootPathsResponseMessage msg = (CPSGetRootPathsResponseMessage) o;
        this.roots = msg.roots;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ roots=" + roots + " ]";
    }
}
