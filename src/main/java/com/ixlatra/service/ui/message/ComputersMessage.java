/*
 * Response carrying a collection of computers plus a map of their connected times by guid. The
 * constructor fills the map from each computer, and fromObject copies the collection and then
 * writes each mapped time back into its computer.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;

import java.util.Collection;
import java.util.HashMap;

/**
 * The computers of the social network.
 */
public class ComputersMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -6036363990176808260L;

    private Collection<Computer> computers;
    /**
     * Each computer's connected time by guid, which Computer leaves out of its serialized form; the
     * client shows from it which computers are connected.
     */
    private HashMap<Long, Long> connectedTimes = new HashMap<Long, Long>();

    public ComputersMessage() {
    }

    /**
     * Throws NullPointerException on a null collection; when two computers share a guid, the later
     * one's time wins.
     */
    public ComputersMessage(Collection<Computer> computers) {
        this.computers = computers;
        for (Computer c : computers) {
            connectedTimes.put(c.getGuid(), c.getConnectedTimeInMillis());
        }
    }

    public Collection<Computer> getComputers() {
        return computers;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ComputersMessage msg = (ComputersMessage) o;
        // The computers are shared with msg, so setting times below also changes msg's objects.
        this.computers = msg.computers;
        for (Computer c : computers) {
            final Long time = msg.connectedTimes.get(c.getGuid());
            // A computer with no entry keeps its current time; if guid 7 maps to 1000, that
            // computer is set to 1000, while an unmapped guid is left alone.
            if (time != null) {
                c.setConnectedTimeInMillis(time);
            }
        }
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("computers=").append(computers);
        buffer.append(" ]");
        return buffer.toString();
    }
}
