package com.renrilin.os.metadata;

import java.io.File;

/**
 * Reads and applies the metadata of files on one operating system.
 */
public interface IMetadataHandler {

    /**
     * @return the extra streams (resource forks, named streams) that belong to the file, or null if none
     */
    public ResourceFile[] getResourceFiles(File file);

    /**
     * @return the file's metadata, or null if there is none to keep
     */
    public AMetadata getMetadata(File file) throws Exception;

    /**
     * Applies metadata to a restored file.
     * 
     * @param fileType the backed up file's type
     * @param originalLocation true when restoring to where the file came from
     * @return true if the metadata was applied
     */
    public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation)
        throws Exception;
}
