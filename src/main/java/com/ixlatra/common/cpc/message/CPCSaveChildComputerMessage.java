/*
 * Wraps one Computer, the child to save, given to the constructor or copied by fromObject from
 * another instance of this class. The no-argument constructor leaves it null.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;

/**
 * Saves a child computer of this computer at the CPC: a backup archive (for instance in a folder
 * or on a drive) that is known as a computer of its own. The answer is a
 * CPCSaveChildComputerResponseMessage.
 */
public class CPCSaveChildComputerMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 6869481288671691237L;

    private Computer childComputer;

    public CPCSaveChildComputerMessage() {
    }

    public CPCSaveChildComputerMessage(Computer childComputer) {
        this.childComputer = childComputer;
    }

    public Computer getChildComputer() {
        return childComputer;
    }

    public long getChildGuid() {
        // Needs a child computer: if the field is null, as after the no-argument constructor, this
        // call throws NullPointerException.
        return childComputer.getGuid();
    }

    @Override
    public void fromObject(Object o) {
        final CPCSaveChildComputerMessage msg = (CPCSaveChildComputerMessage) o;
        // Shares o's Computer object rather than copying it.
        this.childComputer = msg.childComputer;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ childComputer=" + childComputer + " ]";
    }
}
