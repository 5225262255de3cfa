/*
 * Sends a destination computer's id, record and config to the service to be saved. The constructor
 * sets all three together and fromObject copies them together. toString prints them after the
 * parent's text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Saves a destination: the computer and its config (either may be null); the answer is a
 * SaveDestinationResponseMessage.
 */
public class SaveDestinationMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 8544953906470026886L;

    private long guid;
    private Computer computer;
    /**
     * Either the computer or the config may be null, so a receiver must check each one before
     * using it.
     */
    private ComputerConfig config;

    public SaveDestinationMessage() {
    }

    public SaveDestinationMessage(long guid, Computer computer, ComputerConfig config) {
        this.guid = guid;
        this.computer = computer;
        this.config = config;
    }

    public Computer getComputer() {
        return computer;
    }

    public ComputerConfig getConfig() {
        return config;
    }

    @Override
    public void fromObject(Object o) {
        final SaveDestinationMessage msg = (SaveDestinationMessage) o;
        this.guid = msg.guid;
        // The object references are taken over rather than copied, so both messages share the same
        // computer and config.
        this.computer = msg.computer;
        this.config = msg.config;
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
        buffer.append(", computer=").append(computer);
        buffer.append(", config=").append(config);
        buffer.append(" ]");
        return buffer.toString();
    }
}
