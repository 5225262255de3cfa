/*
 * Response-type message that also implements IMessage and carries a single command string, which
 * is null when the no-argument constructor is used.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Carries a command for the service.
 */
public class CPCServiceCommand extends CPCResponseMessage implements IMessage {
    private static final long serialVersionUID = -7383340118682156470L;

    private String command;

    public CPCServiceCommand() {
        super();
    }

    public CPCServiceCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public void fromObject(Object o) {
        // The base response state is copied before the command, and the cast fails for any other
        // type.
        super.fromObject(o);
        CPCServiceCommand msg = (CPCServiceCommand) o;
        this.command = msg.command;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("command=").append(command);
        buffer.append(" ]");
        return buffer.toString();
    }
}
