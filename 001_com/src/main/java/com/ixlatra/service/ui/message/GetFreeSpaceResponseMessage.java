package com.ixlatra.service.ui.message;


import com.renrilin.io.path.Path;

/**
 * Answer to a GetFreeSpaceMessage: the free bytes at the path.
 */
public class GetFreeSpaceResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 6514940523610899649L;

    private Path path;
    private long freeBytes;

    public GetFreeSpaceResponseMessage() {
    }

    public GetFreeSpaceResponseMessage(Path path, long freeBytes) {
        this.path = path;
        this.freeBytes = freeBytes;
    }

    public Path getPath() {
        return path;
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetFreeSpaceResponseMessage msg = (GetFreeSpaceResponseMessage) o;
        this.path = msg.path;
        this.freeBytes = msg.freeBytes;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("path=").append(path);
        buffer.append(", freeBytes=").append(freeBytes);
        buffer.append(" ]");
        return buffer.toString();
    }
}
