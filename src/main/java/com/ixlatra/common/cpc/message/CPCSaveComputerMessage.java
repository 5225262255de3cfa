/*
 * Request to save a Computer, with two flags for starting or stopping its use. Both flags start
 * false, and each setter can only switch its flag on, so a flag cannot be cleared once set.
 * fromObject copies the computer reference and both flags.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;

/**
 * Saves a computer.
 */
public class CPCSaveComputerMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -1072792469042344586L;

    private Computer computer;
    private boolean startUsing;
    private boolean stopUsing;

    public CPCSaveComputerMessage() {
    }

    public CPCSaveComputerMessage(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return this.computer;
    }

    public boolean isStartUsing() {
        return startUsing;
    }

    /**
     * The two flags are independent; calling this does not reset stopUsing.
     */
    public void startUsing() {
        this.startUsing = true;
    }

    public boolean isStopUsing() {
        return stopUsing;
    }

    public void stopUsing() {
        this.stopUsing = true;
    }

    @Override
    public void fromObject(Object o) {
        CPCSaveComputerMessage msg = (CPCSaveComputerMessage) o;
        this.computer = msg.computer;
        this.startUsing = msg.startUsing;
        this.stopUsing = msg.stopUsing;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // The summary shows only the computer, not the start or stop flags.
        buffer.append(computer);
        buffer.append(" ]");
        return buffer.toString();
    }

}
