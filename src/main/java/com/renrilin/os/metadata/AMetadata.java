/*
 * Abstract base that each OS-specific metadata kind extends; subclasses supply a fixed id and an
 * OS code. MetadataServices serializes instances with Serializer for storage and deserializes them
 * for restore.
 */
package com.renrilin.os.metadata;

import com.renrilin.utils.Os;

import java.io.Serializable;

/**
 * A file's operating system metadata (owners, modes, Finder info...) as backed up and restored. It travels in its
 * serialized form; see {@link MetadataServices}.
 */
public abstract class AMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the id of this kind (and version) of metadata
     */
    public abstract short getMetadataId();

    /**
     * @return the operating system the metadata comes from
     */
    public abstract Os getOsCode();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + getMetadataId() + ", os=" + getOsCode() + "]";
    }
}
