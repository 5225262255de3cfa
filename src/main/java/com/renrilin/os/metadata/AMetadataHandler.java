/*
 * Supplies default behaviour for metadata handlers. It accepts file types 0, 1 and 4, excludes
 * nothing from backup, reports no resource files or resource-file parent, and returns false from
 * both device and FIFO creation; subclasses such as the Windows handler override the parts they
 * support.
 */
package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;

public abstract class AMetadataHandler implements IMetadataHandler {

    @Override
    public boolean isSupported(FileStat fileStat) {
        byte fileType = fileStat.getFileType();
        return fileType == 0
            || fileType == 1
            || fileType == 4;
    }

    /**
     * @see IMetadataHandler#isExcludedForBackup(String)
     */
    @Override
    public boolean isExcludedForBackup(String filePath) {
        return false;
    }

    /**
     * @see IMetadataHandler#isAnyPathComponentExcludedForBackup(String)
     */
    @Override
    public boolean isAnyPathComponentExcludedForBackup(String filePath) {
        return false;
    }

    /**
     * @see IMetadataHandler#isExcludedForBackup(FileStat)
     */
    @Override
    public boolean isExcludedForBackup(FileStat fileStat) {
        return false;
    }

    /**
     * @see IMetadataHandler#getResourceFiles(File)
     */
    @Override
    public ResourceFile[] getResourceFiles(File file) {
        // Null, not an empty array, is the "no resource files" value subclasses also return.
        return null;
    }

    /**
     * @see IMetadataHandler#getResourceFileParent(String)
     */
    @Override
    public File getResourceFileParent(String filePath) {
        return null;
    }

    @Override
    public boolean createDevice(MetadataItem item) {
        // False reports that no device node was created for the item.
        return false;
    }

    @Override
    public boolean createFIFO(MetadataItem item) {
        return false;
    }

}
