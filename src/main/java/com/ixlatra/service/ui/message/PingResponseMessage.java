/*
 * Returns a ping's answer text to the client. fromObject lets the parent copy its own state first
 * and then takes the text. toString appends the text after the parent's output.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a PingRequestMessage, with its message.
 */
public class PingResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 5498227390320372376L;

    private String message;

    public PingResponseMessage() {
    }

    /**
     * The text is stored as given, so a null comes back from getMessage and prints as null.
     */
    public PingResponseMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final PingResponseMessage msg = (PingResponseMessage) o;
        this.message = msg.message;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("message=").append(message);
        buffer.append(" ]");
        return buffer.toString();
    }
}
