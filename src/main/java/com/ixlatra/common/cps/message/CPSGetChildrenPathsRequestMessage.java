/*
 * Request naming the parent path whose children are asked for. The String constructor wraps the
 * text in a Path built with the flag true. fromObject copies the parent from another instance of
 * this class.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;

public class CPSGetChildrenPathsRequestMessage extends CPSRequestMessage {

    private static final long serialVersionUID = -1524037933020609206L;

    private Path parent;

    public CPSGetChildrenPathsRequestMessage() {

    }

    public CPSGetChildrenPathsRequestMessage(String parent) {
        this(new Path(parent, true));
    }

    public CPSGetChildrenPathsRequestMessage(Path parent) {
        this.parent = parent;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException for any other type. The Path is shared by reference, not
        // copied.
        CPSGetChildrenPathsRequestMessage msg = (CPSGetChildrenPathsRequestMessage) o;
        this.parent = msg.getParentPath();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public Path getParentPath() {
        return parent;
    }
}
