/*
 * Request carrying archive properties and an optional child guid, both set by the constructor;
 * fromObject copies the two references from another instance with no parent call, and toString
 * appends both after RequestMessage's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.Properties;

/**
 * Attaches (imports) the backup archive described by the properties found by a
 * FindArchiveRequestMessage; childGuid is the child computer (archive folder) it belongs to, or null.
 * The answer is an AttachArchiveResponseMessage.
 */
public class AttachArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -2211466645326038595L;

    private Properties archiveProperties;
    /**
     * Boxed so it can be null, meaning no child computer; getChildGuid returns it boxed, so a
     * caller unboxing a null gets NullPointerException.
     */
    private Long childGuid;

    public AttachArchiveRequestMessage() {
    }

    public AttachArchiveRequestMessage(Properties archiveProperties, Long childGuid) {
        this.archiveProperties = archiveProperties;
        this.childGuid = childGuid;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    @Override
    public void fromObject(Object o) {
        final AttachArchiveRequestMessage msg = (AttachArchiveRequestMessage) o;
        // The Properties object is shared, not cloned, so changes through one message show in the
        // other.
        this.archiveProperties = msg.archiveProperties;
        this.childGuid = msg.childGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("archiveProperties=").append(archiveProperties);
        buffer.append(", childGuid=").append(childGuid);
        buffer.append(" ]");
        return buffer.toString();
    }
}
