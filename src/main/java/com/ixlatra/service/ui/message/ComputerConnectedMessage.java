/*
 * Response carrying the guid of one computer; fromObject copies it after the parent's state, and
 * toString appends it after the parent's text.
 */
package com.ixlatra.service.ui.message;

/**
 * The computer is connected.
 */
public class ComputerConnectedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4394846205671985125L;

    /**
     * 0 after the no-argument constructor, since it is a primitive long.
     */
    private long guid;

    public ComputerConnectedMessage() {
    }

    public ComputerConnectedMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Throws ClassCastException for any other message type.
        final ComputerConnectedMessage msg = (ComputerConnectedMessage) o;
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
