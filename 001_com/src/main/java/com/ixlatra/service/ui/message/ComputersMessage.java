package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;

import java.util.Collection;

/**
 * The computers of the social network.
 */
public class ComputersMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -6036363990176808260L;

    private Collection<Computer> computers;

    public ComputersMessage() {
    }

    public ComputersMessage(Collection<Computer> computers) {
        this.computers = computers;
    }

    public Collection<Computer> getComputers() {
        return computers;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ComputersMessage msg = (ComputersMessage) o;
        this.computers = msg.computers;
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
