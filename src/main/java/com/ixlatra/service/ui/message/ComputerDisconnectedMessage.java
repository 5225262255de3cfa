/*
 * Response carrying a computer's guid, an IComputer.DisconnectedCode and a next retry time, all
 * set once by the constructor. fromObject copies the three fields after the parent's state, and
 * toString appends them in the same order.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.IComputer;

/**
 * The computer is disconnected: why, and when the next connect attempt is (0 for none).
 */
public class ComputerDisconnectedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -418909618535852688L;

    private long guid;
    private IComputer.DisconnectedCode disconnectedCode;
    /**
     * 0 means no further connect attempt; any other value is passed through as given, with no
     * check here.
     */
    private long nextRetryTime;

    /**
     * Leaves guid and nextRetryTime at 0 and the code null, so an unfilled message reads as one
     * with no retry planned.
     */
    public ComputerDisconnectedMessage() {
    }

    public ComputerDisconnectedMessage(long guid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
        this.guid = guid;
        this.disconnectedCode = disconnectedCode;
        this.nextRetryTime = nextRetryTime;
    }

    public long getGuid() {
        return guid;
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return disconnectedCode;
    }

    public long getNextRetryTime() {
        return nextRetryTime;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ComputerDisconnectedMessage msg = (ComputerDisconnectedMessage) o;
        this.guid = msg.guid;
        this.disconnectedCode = msg.disconnectedCode;
        this.nextRetryTime = msg.nextRetryTime;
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
        buffer.append(", disconnectedCode=").append(disconnectedCode);
        // Printed as the raw number, not as a formatted time.
        buffer.append(", nextRetryTime=").append(nextRetryTime);
        buffer.append(" ]");
        return buffer.toString();
    }
}
