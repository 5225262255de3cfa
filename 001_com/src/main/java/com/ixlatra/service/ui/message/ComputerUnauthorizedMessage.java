package com.ixlatra.service.ui.message;

/**
 * The computer is not (or no longer) authorized.
 */
public class ComputerUnauthorizedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -57102791354338519L;

    private long guid;

    public ComputerUnauthorizedMessage() {
    }

    public ComputerUnauthorizedMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ComputerUnauthorizedMessage msg = (ComputerUnauthorizedMessage) o;
        this.guid = msg.guid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("guid=").append(guid);
        buffer.append(" ]");
        return buffer.toString();
    }
}
