/*
 * Response that carries a collection of TargetComputerUsage entries to the client; the collection
 * is held by reference from the constructor or from fromObject and printed whole by toString.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;

import java.util.Collection;

/**
 * Which source computers back up to which targets.
 */
public class TargetComputerUsagesMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -1962784407337106784L;

    /**
     * Null after the no-argument constructor; no copy is made, so changes to the passed collection
     * show here too.
     */
    private Collection<TargetComputerUsage> targetComputerUsages;

    public TargetComputerUsagesMessage() {
    }

    public TargetComputerUsagesMessage(Collection<TargetComputerUsage> targetComputerUsages) {
        this.targetComputerUsages = targetComputerUsages;
    }

    public Collection<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsages;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Base response fields are copied first, then the collection reference from the other
        // message.
        final TargetComputerUsagesMessage msg = (TargetComputerUsagesMessage) o;
        this.targetComputerUsages = msg.targetComputerUsages;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // Relies on the collection's own toString for its elements.
        buffer.append("targetComputerUsages=").append(targetComputerUsages);
        buffer.append(" ]");
        return buffer.toString();
    }
}
