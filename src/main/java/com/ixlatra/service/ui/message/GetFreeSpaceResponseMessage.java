/*
 * Response holding one long count of free bytes, set by the constructor or copied by fromObject.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a GetFreeSpaceMessage: the free bytes of the disk holding the path, -1 when unknown.
 */
public class GetFreeSpaceResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8642864907854697469L;

    /**
     * -1 on a message built with the no-arg constructor; the other constructor stores any value it
     * is given, including -1.
     */
    private long freeSpace = -1;

    public GetFreeSpaceResponseMessage() {
    }

    public GetFreeSpaceResponseMessage(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.freeSpace = ((GetFreeSpaceResponseMessage) o).freeSpace;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
