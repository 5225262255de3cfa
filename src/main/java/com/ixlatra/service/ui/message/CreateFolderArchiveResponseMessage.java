/*
 * Response that carries the guid of a newly created child computer for a folder archive and,
 * optionally, the properties of an archive already in that folder. Both start null and are filled
 * through setters or copied by fromObject.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Answer to a CreateFolderArchiveRequestMessage: the guid of the new child computer (the archive),
 * and the properties of an archive already in the folder, if any.
 */
public class CreateFolderArchiveResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -6737701179804082098L;

    /**
     * Boxed so that null can mean no guid was set; setGuid takes a primitive, which autoboxes.
     */
    private Long guid;
    private Properties archiveProperties;

    public CreateFolderArchiveResponseMessage() {
    }

    public Long getGuid() {
        return guid;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        this.archiveProperties = archiveProperties;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Runs after the base copy; an argument of another message type causes a
        // ClassCastException.
        final CreateFolderArchiveResponseMessage msg = (CreateFolderArchiveResponseMessage) o;
        this.guid = msg.guid;
        this.archiveProperties = msg.archiveProperties;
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
        buffer.append(", archiveProperties=").append(archiveProperties);
        buffer.append(" ]");
        return buffer.toString();
    }
}
