/*
 * Abstract request that tags itself with one MessageId kind: subclasses pass their kind through
 * the protected constructor, and the no-argument constructor leaves it null until fromObject
 * copies it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Base of the requests that need no answer but success or errors; the answer is a
 * SimpleResponseMessage with the request's message id.
 */
public abstract class SimpleRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -6200415922689247653L;

    /**
     * The kinds of simple requests.
     */
    public enum MessageId {
        CHANGE_DATA_PASSWORD
    }

    private MessageId messageId;

    public SimpleRequestMessage() {
    }

    protected SimpleRequestMessage(MessageId messageId) {
        this.messageId = messageId;
    }

    @Override
    public void fromObject(Object o) {
        // Only messageId is copied, and the cast throws ClassCastException for any other type.
        final SimpleRequestMessage msg = (SimpleRequestMessage) o;
        this.messageId = msg.messageId;
    }

    @Override
    public String toString() {
        return super.toString() + "[ messageId=" + messageId + " ]";
    }
}
