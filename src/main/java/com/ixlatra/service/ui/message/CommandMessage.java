/*
 * Request carrying one command string; fromObject copies it with no parent call, and toString
 * appends it unmasked after RequestMessage's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * A command line for the service, as typed in the console or the desktop.
 */
public class CommandMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -4847392207732731672L;

    private String command;

    public CommandMessage() {
    }

    /**
     * The string is kept as given; nothing here parses or checks it.
     */
    public CommandMessage(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public void fromObject(Object o) {
        final CommandMessage msg = (CommandMessage) o;
        this.command = msg.command;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID also serves as the remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("command=").append(command);
        buffer.append(" ]");
        return buffer.toString();
    }
}
