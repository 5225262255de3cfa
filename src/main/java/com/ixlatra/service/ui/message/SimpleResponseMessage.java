/*
 * Response that carries back the MessageId of the simple request it answers, alongside whatever
 * the base response holds.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a SimpleRequestMessage: its message id, and the errors if it failed.
 */
public class SimpleResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 2070215431069722174L;

    private SimpleRequestMessage.MessageId messageId;

    public SimpleResponseMessage() {
    }

    public SimpleResponseMessage(SimpleRequestMessage.MessageId messageId) {
        this.messageId = messageId;
    }

    public SimpleRequestMessage.MessageId getMessageId() {
        // Null when built with the no-argument constructor and not yet filled by fromObject.
        return messageId;
    }

    @Override
    public void fromObject(Object o) {
        // The base fields are copied first, then messageId; an argument that is not a
        // SimpleResponseMessage fails the cast.
        super.fromObject(o);
        final SimpleResponseMessage msg = (SimpleResponseMessage) o;
        this.messageId = msg.messageId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ messageId=" + messageId + " ]";
    }
}
